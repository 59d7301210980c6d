/*
 * Maps the single settlement-type choice of a bill rule, redefine, to its stored string.
 */
package kd.tmc.psd.common.enums;

/**
 * 选票规则的结算方式取值：重新定义
 */
public enum SelectSettleTypeEnum {
    REDEFINESETTLE("redefinesettle");

    private final String value;

    SelectSettleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
