/*
 * Carries the input for IPayScheduleSelectBill. The current schedule is fixed at construction. The
 * merged schedules and the candidate bill ids are set afterwards and stay null until their setters
 * run.
 */
package kd.sdk.tmc.psd.extpoint.param;

import java.util.List;
import java.util.Set;

/**
 * 选票扩展的参数
 */
public class SelectBillParam {

    /** 当前排程信息 */
    private PayScheduleInfo payScheduleInfo;

    /** 合并排程的各条排程信息 */
    private List<PayScheduleInfo> mergeScheduleList;

    /** 按规则筛出的候选票据id */
    private Set<Long> selectBillIds;

    /**
     * Only the current schedule is required here, so mergeScheduleList and selectBillIds start
     * null. Readers must check for null before iterating them.
     */
    public SelectBillParam(PayScheduleInfo payScheduleInfo) {
        this.payScheduleInfo = payScheduleInfo;
    }

    public PayScheduleInfo getPayScheduleInfo() {
        return payScheduleInfo;
    }

    public List<PayScheduleInfo> getMergeScheduleList() {
        return mergeScheduleList;
    }

    public void setMergeScheduleList(List<PayScheduleInfo> mergeScheduleList) {
        this.mergeScheduleList = mergeScheduleList;
    }

    public Set<Long> getSelectBillIds() {
        return selectBillIds;
    }

    public void setSelectBillIds(Set<Long> selectBillIds) {
        this.selectBillIds = selectBillIds;
    }
}
