/*
 * Request for one schedule: its id, its payment info, and the payment entries as they are now.
 * PayScheFixResult answers it with the repaired entries for the same id.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

import java.util.List;

/**
 * 付款信息修复请求：一张排程单、它的付款信息与当前的付款信息分录
 */
public class PayScheFixInfo {
    // 排程单id
    private Long payScheId;
    // 排程单付款信息
    private PaySchePayInfo payInfo;
    // 付款信息分录
    private List<PayScheEntryInfo> entryInfoList;

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
    }

    public PaySchePayInfo getPayInfo() {
        return payInfo;
    }

    public void setPayInfo(PaySchePayInfo payInfo) {
        this.payInfo = payInfo;
    }

    public List<PayScheEntryInfo> getEntryInfoList() {
        // The current entries; this bean adds no default, so the list is null until set.
        return entryInfoList;
    }

    public void setEntryInfoList(List<PayScheEntryInfo> entryInfoList) {
        this.entryInfoList = entryInfoList;
    }
}
