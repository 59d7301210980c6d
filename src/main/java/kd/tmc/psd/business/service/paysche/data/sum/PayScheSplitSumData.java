/*
 * Holds a single split balance, fixed at construction and never changed.
 */
package kd.tmc.psd.business.service.paysche.data.sum;

import java.math.BigDecimal;

/**
 * 拆分汇总行：拆分源单尚未拆分完的余额
 */
public class PayScheSplitSumData {

    private final BigDecimal splitBalance;

    public PayScheSplitSumData(BigDecimal splitBalance) {
        this.splitBalance = splitBalance;
    }
}
