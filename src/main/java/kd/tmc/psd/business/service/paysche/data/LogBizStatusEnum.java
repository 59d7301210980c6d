/*
 * A single constant whose value "process" is written by changeDraftOpMode as the trade status when
 * a release is turned back into a lock.
 */
package kd.tmc.psd.business.service.paysche.data;

/**
 * 票据日志业务状态：锁票时子单据的交易状态
 */
public enum LogBizStatusEnum {
    PROCESS("process");

    private final String value;

    LogBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
