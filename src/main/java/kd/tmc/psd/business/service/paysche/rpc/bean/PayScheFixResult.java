/*
 * Answer for one schedule in a payment-info repair, keyed by payScheId so that results can be
 * matched to PayScheFixInfo requests. entryList starts empty rather than null, and errMsg stays
 * null unless it is set.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 一张排程单付款信息修复的结果：SUCCESS、ROLLBACK 时 entryList 为修复后的付款信息分录，
 * 其它状态时 errMsg 为错误信息
 */
public class PayScheFixResult {
    // 排程单id
    private Long payScheId;
    // 状态
    private RpcStatus status;
    // 修复后的付款信息分录
    private List<PayScheEntryInfo> entryList = new ArrayList<>(8);
    // 错误信息
    private String errMsg;

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
    }

    public RpcStatus getStatus() {
        return status;
    }

    public void setStatus(RpcStatus status) {
        this.status = status;
    }

    public List<PayScheEntryInfo> getEntryList() {
        return entryList;
    }

    public void setEntryList(List<PayScheEntryInfo> entryList) {
        this.entryList = entryList;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
