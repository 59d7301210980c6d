/*
 * Builds schedule-bill error codes, each pairing a fixed code with a message localized from the
 * tmc-psd-business resources. These are instance methods, so callers need an object, and each call
 * builds a new ErrorCode.
 */
package kd.tmc.psd.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 付款排程单的错误码
 */
public class PayScheBillErrorCode {

    /**
     * 排程单正被其他操作锁定
     */
    public ErrorCode CHANGE_DATE_MUTEX() {
        return new ErrorCode("CHANGE_DATE_MUTEX", ResManager.loadKDString("排程单正在被其他操作处理，请稍后再试。",
                "PayScheBillErrorCode_0", "tmc-psd-business"));
    }

    /**
     * 排程单已冻结
     */
    public ErrorCode FREEZE_STATUS() {
        return new ErrorCode("FREEZE_STATUS", ResManager.loadKDString("所选排程单已冻结，请先解冻。",
                "PayScheBillErrorCode_1", "tmc-psd-business"));
    }
}
