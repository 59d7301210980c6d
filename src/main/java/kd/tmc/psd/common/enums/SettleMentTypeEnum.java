/*
 * Maps settlement type categories to their numeric string codes; PayScheHelper.isCreditSettlement
 * compares a code with the value of CREDIT.
 */
package kd.tmc.psd.common.enums;

/**
 * 结算方式类别（bd_settlementtype.settlementtype 的编码）
 */
public enum SettleMentTypeEnum {
    PROMISSORY("3"),
    CHECK("2"),
    BANK("6"),
    BUSINESS("5"),
    CREDIT("7"),
    DIGITALWALLET("8");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
