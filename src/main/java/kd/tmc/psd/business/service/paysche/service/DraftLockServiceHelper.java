/*
 * Locks or releases drafts through the LockDraftService of the tmc cdm application, sending one
 * JSON request per call. For each request the service reports as successful, the opposite request
 * is built and stored in doneLockInfos; rollback sends all the stored reverses in one call and
 * then forgets them. The state belongs to the instance, so only requests sent through the same
 * helper can be undone by it.
 */
package kd.tmc.psd.business.service.paysche.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockSubInfo;
import kd.tmc.psd.business.service.paysche.data.DraftLockInfo;
import kd.tmc.psd.business.service.paysche.data.LockResult;
import kd.tmc.psd.business.service.paysche.data.LogBizStatusEnum;
import kd.tmc.psd.business.service.paysche.data.LogOperateTypeEnum;

/**
 * 票据锁定/释放：调用票据管理的锁票服务，并记住本实例成功锁定或释放的票据，以便回滚
 */
public class DraftLockServiceHelper {

    /** 本实例已成功执行的请求，回滚时反向执行 */
    private final List<DraftLockInfo> doneLockInfos = new ArrayList<>();

    /**
     * 锁定或释放票据，返回每个请求的处理结果
     */
    public List<LockResult> releaseOrLockDraft(List<DraftLockInfo> lockInfoList) {
        // An empty or null request list makes no service call and adds nothing to undo.
        if (EmptyUtil.isEmpty(lockInfoList)) {
            return Collections.emptyList();
        }
        List<LockResult> results = invoke(lockInfoList);
        for (LockResult result : results) {
            if (!result.isSuccess()) {
                continue;
            }
            // Requests are matched to results by source bill id, so every request sharing a
            // successful source bill id gets a reverse.
            for (DraftLockInfo lockInfo : lockInfoList) {
                if (lockInfo.getSourceBillId().equals(result.getSourceBillId())) {
                    doneLockInfos.add(reverse(lockInfo, result.getBillIdLogIdMap()));
                }
            }
        }
        return results;
    }

    /**
     * 撤销本实例锁定或释放的票据
     */
    public void rollback() {
        if (!doneLockInfos.isEmpty()) {
            // The list is copied and cleared before the call, so a second rollback sends nothing
            // even if this call throws.
            List<DraftLockInfo> lockInfos = new ArrayList<>(doneLockInfos);
            doneLockInfos.clear();
            invoke(lockInfos);
        }
    }

    private static List<LockResult> invoke(List<DraftLockInfo> lockInfoList) {
        // The request list is serialised to JSON as the single argument, and the reply is parsed
        // as a JSON array of LockResult.
        String result = (String) DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService",
                "lockOrReleaseBill", new Object[]{JSON.toJSONString(lockInfoList)});
        return JSON.parseArray(result, LockResult.class);
    }

    /**
     * 反向请求：锁定改为按日志释放，释放改为重新锁定；按原日志重锁的票据本单原已锁定，不释放
     */
    private static DraftLockInfo reverse(DraftLockInfo lockInfo, Map<Long, Long> billIdLogIdMap) {
        // A deep copy through JSON, so editing the reverse leaves the caller's request unchanged.
        DraftLockInfo reverse = JSON.parseObject(JSON.toJSONString(lockInfo), DraftLockInfo.class);
        String delete = LogOperateTypeEnum.DELETE.getValue();
        // Non-delete sub-requests that already carry a log id are removed from the reverse.
        reverse.getLockSubInfoList().removeIf(subInfo -> !delete.equals(subInfo.getOperateType()) && EmptyUtil.isNoEmpty(subInfo.getBillLogId()));
        for (DraftAmountLockSubInfo subInfo : reverse.getLockSubInfoList()) {
            if (delete.equals(subInfo.getOperateType())) {
                subInfo.setOperateType(null);
                subInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
            } else {
                subInfo.setOperateType(delete);
                subInfo.setBillTradeStatus(null);
                // A lock becomes a delete of the log id the service returned for the draft; when
                // the service returned none, the log id stays as it was.
                Long logId = billIdLogIdMap.get(subInfo.getBillId());
                if (logId != null) {
                    subInfo.setBillLogId(logId);
                }
            }
        }
        return reverse;
    }
}
