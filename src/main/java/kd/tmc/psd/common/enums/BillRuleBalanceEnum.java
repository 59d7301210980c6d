/*
 * Lists the four ways a bill rule handles a difference, each mapped to the string value stored for
 * it.
 */
package kd.tmc.psd.common.enums;

/**
 * 选票规则的差额处理方式
 */
public enum BillRuleBalanceEnum {
    NEW_BILL("newbill"),
    TRANS_FUND("transfund"),
    IGNORE("ignore"),
    BALANCE_BOOK("balancebook");

    private final String value;

    BillRuleBalanceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
