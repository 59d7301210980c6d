/*
 * Maps the three draft pay types to stored strings; DRAFTPAYPLAN is stored as paymentplan rather
 * than a string matching its constant name.
 */
package kd.tmc.psd.common.enums;

/**
 * 排票支付方式：背书支付、开票付款；按付款计划（沿用排程单的支付方式）
 */
public enum DraftPayTypeEnum {
    DRAFTBOOK("draftbook"),
    DRAFTPAY("draftpay"),
    DRAFTPAYPLAN("paymentplan");

    private final String value;

    DraftPayTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
