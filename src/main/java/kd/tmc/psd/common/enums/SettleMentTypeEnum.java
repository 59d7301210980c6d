package kd.tmc.psd.common.enums;

/**
 * 结算方式类别（bd_settlementtype.settlementtype）
 */
public enum SettleMentTypeEnum {
    PROMISSORY("PROMISSORY"),
    CHECK("CHECK"),
    BANK("BANK"),
    BUSINESS("BUSINESS"),
    CREDIT("CREDIT"),
    DIGITALWALLET("DIGITALWALLET");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
