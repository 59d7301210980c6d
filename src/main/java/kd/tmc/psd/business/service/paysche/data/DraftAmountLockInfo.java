/*
 * Adds a static helper that flips lock requests between locking and releasing in place. It edits
 * each sub-entry's operate type and trade status. It takes the base DraftLockInfo type, so any
 * lock request can be switched.
 */
package kd.tmc.psd.business.service.paysche.data;

import java.util.List;

/**
 * 按日志锁定票据的请求信息，并提供锁票请求在“锁定”与“释放”之间的切换。
 */
public class DraftAmountLockInfo extends DraftLockInfo {

    /**
     * 切换锁票请求的操作方式，直接修改传入请求中的子单据信息。
     *
     * @param lockInfoList 锁票/释放请求
     * @param isLock       true：把释放的票据改为锁定（操作类型清空，交易状态为进行中）；
     *                     false：把锁定的票据改为释放（操作类型为删除，交易状态清空）
     */
    public static void changeDraftOpMode(List<DraftLockInfo> lockInfoList, boolean isLock) {
        String delete = LogOperateTypeEnum.DELETE.getValue();
        for (DraftLockInfo lockInfo : lockInfoList) {
            for (DraftAmountLockSubInfo subInfo : lockInfo.getLockSubInfoList()) {
                // Only an operate type equal to "delete" counts as a release; null or any other
                // value counts as a lock. Example: with isLock=true, a "delete" entry becomes null
                // with status "process", and an entry that is already null is left unchanged.
                boolean isRelease = delete.equals(subInfo.getOperateType());
                if (isLock && isRelease) {
                    subInfo.setOperateType(null);
                    subInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                } else if (!isLock && !isRelease) {
                    subInfo.setOperateType(delete);
                    subInfo.setBillTradeStatus(null);
                }
            }
        }
    }
}
