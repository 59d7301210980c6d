/*
 * Carries the inputs that PayScheHelper.getActualApplyAmt reads to convert an apply amount into
 * the pay currency. Fields start null and must be set before that call unboxes and computes with
 * them.
 */
package kd.tmc.psd.common.model;

import java.math.BigDecimal;

/**
 * 实际申请金额参数：申请金额按汇率折成付款币别的金额
 */
public class ActualApplyAmtParam {

    private BigDecimal applyAmt;

    private Long payCurrencyId;

    private String scheStatus;

    /**
     * PayScheHelper treats "1" as divide by the rate; any other value, null included, means
     * multiply.
     */
    private String quotation;

    private BigDecimal exchangerate;

    public BigDecimal getApplyAmt() {
        return applyAmt;
    }

    public void setApplyAmt(BigDecimal applyAmt) {
        this.applyAmt = applyAmt;
    }

    public Long getPayCurrencyId() {
        return payCurrencyId;
    }

    public void setPayCurrencyId(Long payCurrencyId) {
        this.payCurrencyId = payCurrencyId;
    }

    public void setScheStatus(String scheStatus) {
        this.scheStatus = scheStatus;
    }

    public String getQuotation() {
        return quotation;
    }

    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    public BigDecimal getExchangerate() {
        return exchangerate;
    }

    public void setExchangerate(BigDecimal exchangerate) {
        this.exchangerate = exchangerate;
    }
}
