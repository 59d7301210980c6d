/*
 * Maps the single account type of the default account setting, bank, to its stored string.
 */
package kd.tmc.psd.common.enums;

/**
 * 默认账户设置的账户类型
 */
public enum DefaultAccountTypeEnum {
    BANK("bank");

    private final String value;

    DefaultAccountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
