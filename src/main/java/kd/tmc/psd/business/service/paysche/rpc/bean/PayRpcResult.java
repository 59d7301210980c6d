/*
 * Carries the outcome of one call for a group of schedules. The two lists start empty so that
 * producers can add to them directly, while delEntryIdSet stays null until it is set. toString
 * prints every field.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 付款、删除等资金微服务一次调用（一组排程单）的结果。
 * SUCCESS 时 successList 列出每张排程单生成的付款单；ERROR、ROLLBACK 时 errPayScheIdList
 * 列出失败的排程单，errMsg 为错误信息；delEntryIdSet 为需从排程单上删除的付款单分录id。
 */
public class PayRpcResult {
    // 状态
    private RpcStatus status;
    // 成功结果
    private List<PayScheRpcResult> successList = new ArrayList<>(8);
    // 失败的排程单id
    private List<Long> errPayScheIdList = new ArrayList<>(8);
    // 错误信息
    private String errMsg;
    // 需删除的付款单分录id
    private Set<Long> delEntryIdSet;

    public RpcStatus getStatus() {
        return status;
    }

    public void setStatus(RpcStatus status) {
        this.status = status;
    }

    public List<PayScheRpcResult> getSuccessList() {
        return successList;
    }

    public void setSuccessList(List<PayScheRpcResult> successList) {
        this.successList = successList;
    }

    public List<Long> getErrPayScheIdList() {
        return errPayScheIdList;
    }

    public void setErrPayScheIdList(List<Long> errPayScheIdList) {
        this.errPayScheIdList = errPayScheIdList;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Set<Long> getDelEntryIdSet() {
        // May be null when no producer set it, unlike the two lists.
        return delEntryIdSet;
    }

    public void setDelEntryIdSet(Set<Long> delEntryIdSet) {
        this.delEntryIdSet = delEntryIdSet;
    }

    @Override
    public String toString() {
        // A null errMsg prints as 'null' inside the quotes.
        return "PayRpcResult{status=" + status + ", successList=" + successList
                + ", errPayScheIdList=" + errPayScheIdList + ", errMsg='" + errMsg + "'"
                + ", delEntryIdSet=" + delEntryIdSet + "}";
    }
}
