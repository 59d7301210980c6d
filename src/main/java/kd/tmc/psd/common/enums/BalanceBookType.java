/*
 * Enumerates the eight orders in which bills are taken when booking a balance, each combining
 * amount size and due date, with a lookup by stored value.
 */
package kd.tmc.psd.common.enums;

/**
 * 余额记账时拆分票据的取票顺序：金额大小与到期日早晚的先后
 */
public enum BalanceBookType {
    AMT_BIG_DATE_LATEST("amtbig_datelatest"),
    AMT_BIG_DATE_EARLY("amtbig_dateearly"),
    AMT_SMALL_DATE_LATEST("amtsmall_datelatest"),
    AMT_SMALL_DATE_EARLY("amtsmall_dateearly"),
    DATE_LATEST_AMT_BIG("datelatest_amtbig"),
    DATE_EARLY_AMT_BIG("dateearly_amtbig"),
    DATE_LATEST_AMT_SMALL("datelatest_amtsmall"),
    DATE_EARLY_AMT_SMALL("dateearly_amtsmall");

    private final String value;

    BalanceBookType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按取值找到取票顺序，未设置或无对应项时按到期日早、金额小优先
     */
    public static BalanceBookType getBalanceBookType(String value) {
        for (BalanceBookType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        // A null or unknown value falls through to DATE_EARLY_AMT_SMALL; equals is called on the
        // constant's value, so a null argument does not throw.
        return DATE_EARLY_AMT_SMALL;
    }
}
