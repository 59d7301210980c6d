/*
 * Maps a schedule's freeze state to the stored codes 0 for unfrozen and 1 for manually frozen.
 */
package kd.tmc.psd.common.enums;

/**
 * 排程单冻结状态
 */
public enum FreezeStatusEnum {
    UnFrozen("0"),
    ManualFrozen("1");

    private final String value;

    FreezeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
