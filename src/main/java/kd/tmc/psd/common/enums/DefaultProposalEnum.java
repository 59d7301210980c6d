/*
 * Maps the two default-value schemes, by condition or constant, to the strings stored for them.
 */
package kd.tmc.psd.common.enums;

/**
 * 默认值设置的取值方案
 */
public enum DefaultProposalEnum {
    CONDITION("condition"),
    CONST("const");

    private final String value;

    DefaultProposalEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
