/*
 * Carries one draft row: PayScheCalcModel.initPayScheDraftInfo fills it from the de_ columns of
 * the draft entry, and PayScheServiceImpl rebuilds it from the drafts that auto scheduling picks.
 * transferAmt is the part of the draft's amount assigned to this schedule.
 */
package kd.tmc.psd.business.service.paysche.data.calc;

import java.math.BigDecimal;

/**
 * 排程单票据分录中的一张票据：票据、转让金额和锁定日志
 */
public class PayScheDraftInfo {

    /**
     * Copied from the owning model's e_id when the row is built.
     */
    private Long payScheId;

    private Long draftId;

    private BigDecimal transferAmt;

    /**
     * Read from de_draftlogid on load; rows built by auto scheduling leave it null.
     */
    private Long draftLogId;

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
    }

    public Long getDraftId() {
        return draftId;
    }

    public void setDraftId(Long draftId) {
        this.draftId = draftId;
    }

    public BigDecimal getTransferAmt() {
        return transferAmt;
    }

    public void setTransferAmt(BigDecimal transferAmt) {
        this.transferAmt = transferAmt;
    }

    public Long getDraftLogId() {
        return draftLogId;
    }

    public void setDraftLogId(Long draftLogId) {
        this.draftLogId = draftLogId;
    }
}
