/*
 * A request to lock or release bills for one source bill, optionally moving the lock to a target
 * bill. lockSubInfoList holds one amount line per bill. DraftAmountLockInfo.changeDraftOpMode
 * walks that list to switch the request between locking and releasing. All fields are plain
 * mutable properties.
 */
package kd.tmc.psd.business.service.paysche.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 锁票/释放票据请求：一张来源单据（可选转移到目标单据）及其票据子单据信息。
 * 新建对象的 lockSubInfoList 为空的可变列表，调用方可直接 addAll。
 */
public class DraftLockInfo {
    // 来源单据id
    private Long sourceBillId;
    // 来源单据类型
    private String sourceBillType;
    // 目标单据id
    private Long targetBillId;
    // 目标单据类型
    private String targetBillType;
    // 业务单据编号
    private String bizBillNo;
    // 子单据信息
    private List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getTargetBillId() {
        return targetBillId;
    }

    public void setTargetBillId(Long targetBillId) {
        this.targetBillId = targetBillId;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }

    /**
     * Returns the live list, so edits made through it change this request; changeDraftOpMode
     * relies on this to switch modes in place.
     */
    public List<DraftAmountLockSubInfo> getLockSubInfoList() {
        return lockSubInfoList;
    }

    /**
     * Replaces the list by reference. Setting null makes changeDraftOpMode throw
     * NullPointerException when it iterates the sub-entries.
     */
    public void setLockSubInfoList(List<DraftAmountLockSubInfo> lockSubInfoList) {
        this.lockSubInfoList = lockSubInfoList;
    }
}
