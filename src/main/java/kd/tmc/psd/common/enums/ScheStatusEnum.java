/*
 * Maps the nine schedule states to the strings stored in a bill's status field; PayScheduleUtil
 * excludes TONEXT, AFRESHSCHE and YETCHARGEBACK when it finds related bills.
 */
package kd.tmc.psd.common.enums;

/**
 * 排程状态
 */
public enum ScheStatusEnum {
    NOSCHEDULE("noschedule"),
    SCHEDULING("scheduling"),
    YETSCHEDULE("yetschedule"),
    PAYING("paying"),
    YETPAY("yetpay"),
    AFRESHSCHE("afreshsche"),
    YETCHARGEBACK("yetchargeback"),
    TONEXT("tonext"),
    DISCARD("discard");

    private final String value;

    ScheStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
