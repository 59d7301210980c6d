/*
 * Wraps a map from property name to PaySchedulePropVal for the extension points. The map is held
 * and returned by reference, so changes made by callers show through this object.
 */
package kd.sdk.tmc.psd.extpoint.param;

import java.util.Map;

/**
 * 付款排程信息（扩展参数）：属性名到属性值的映射，按引用保存构造时传入的 Map
 */
public class PayScheduleInfo {
    private Map<String, PaySchedulePropVal> dataMap;

    public PayScheduleInfo(Map<String, PaySchedulePropVal> dataMap) {
        this.dataMap = dataMap;
    }

    public Map<String, PaySchedulePropVal> getDataMap() {
        return dataMap;
    }
}
