/*
 * Maps the three payment channels to stored strings; ONLINEBANK is stored as online.
 */
package kd.tmc.psd.common.enums;

/**
 * 支付渠道
 */
public enum PayChannelEnum {
    BEI("bei"),
    ONLINEBANK("online"),
    COUNTER("counter");

    private final String value;

    PayChannelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
