/*
 * Maps the two bill types of a schedule's payment entry to the strings stored in that entry.
 */
package kd.tmc.psd.common.enums;

/**
 * 排程单付款信息分录的单据类型：待排程（schebill）或付款单（paybill）
 */
public enum BillTypeEnum {
    SCHEBILL("schebill"),
    PAYBILL("paybill");

    private final String value;

    BillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
