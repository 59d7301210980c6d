/*
 * Maps the two priority rules for bill selection, amount and date, to their stored strings.
 */
package kd.tmc.psd.common.enums;

/**
 * 选票规则的优先规则
 */
public enum BillRulePrimeEnum {
    AMOUNT("amount"),
    DATE("date");

    private final String value;

    BillRulePrimeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
