/*
 * Plain carrier for one charge-back request. Every field is set on its own and may be null, and
 * toString prints all five fields on one line.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

import java.math.BigDecimal;
import java.util.List;

/**
 * 排程单退单（删除付款）信息：排程单、批量付款标识、申请金额，以及待排程分录上的付款单和分录id
 */
public class ChargeBackInfo {
    // 排程单id
    private Long scheId;
    // 批量付款标识
    private String batchPayId;
    // 付款单id
    private List<Long> payIdList;
    // 付款单分录id
    private List<Long> payEntryIdList;
    // 申请金额
    private BigDecimal applyAmt;

    public Long getScheId() {
        return scheId;
    }

    public void setScheId(Long scheId) {
        this.scheId = scheId;
    }

    public String getBatchPayId() {
        return batchPayId;
    }

    public void setBatchPayId(String batchPayId) {
        this.batchPayId = batchPayId;
    }

    public List<Long> getPayIdList() {
        return payIdList;
    }

    public void setPayIdList(List<Long> payIdList) {
        this.payIdList = payIdList;
    }

    public List<Long> getPayEntryIdList() {
        return payEntryIdList;
    }

    public void setPayEntryIdList(List<Long> payEntryIdList) {
        this.payEntryIdList = payEntryIdList;
    }

    public BigDecimal getApplyAmt() {
        return applyAmt;
    }

    public void setApplyAmt(BigDecimal applyAmt) {
        this.applyAmt = applyAmt;
    }

    @Override
    public String toString() {
        // The batch pay id is quoted, and the two id lists print through their own toString, so a
        // null list shows as null.
        return "ChargeBackInfo{scheId=" + scheId + ", batchPayId='" + batchPayId + "'"
                + ", payIdList=" + payIdList + ", payEntryIdList=" + payEntryIdList
                + ", applyAmt=" + applyAmt + "}";
    }
}
