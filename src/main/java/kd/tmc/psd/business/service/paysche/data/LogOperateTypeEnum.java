/*
 * A single constant whose value "delete" marks a sub-entry as a release; changeDraftOpMode
 * compares each operate type against it.
 */
package kd.tmc.psd.business.service.paysche.data;

/**
 * 票据日志操作类型：释放票据时子单据的操作类型
 */
public enum LogOperateTypeEnum {
    DELETE("delete");

    private final String value;

    LogOperateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
