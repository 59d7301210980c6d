/*
 * Maps the two ways a draft rule takes its account, from payment or redefined, to stored strings.
 */
package kd.tmc.psd.common.enums;

/**
 * 票据取用规则的账户取值方式
 */
public enum DraftAccountTypeEnum {
    PAYMENT("payment"),
    REDEFINE("redefine");

    private final String value;

    DraftAccountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
