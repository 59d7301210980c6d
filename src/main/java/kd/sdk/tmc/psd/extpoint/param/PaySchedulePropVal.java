/*
 * A plain mutable bean for one schedule property value: the calc-model property name, the
 * schedule-bill property name and the value itself. PayScheduleInfo maps property names to these
 * objects.
 */
package kd.sdk.tmc.psd.extpoint.param;

/**
 * 付款排程信息的一个属性值：排程计算属性、排程单属性及其值
 */
public class PaySchedulePropVal {
    // 排程计算属性
    private String scheCalcProp;
    // 排程单属性
    private String scheProp;
    // 属性值
    private Object data;

    public String getScheCalcProp() {
        return scheCalcProp;
    }

    public void setScheCalcProp(String scheCalcProp) {
        this.scheCalcProp = scheCalcProp;
    }

    public String getScheProp() {
        return scheProp;
    }

    public void setScheProp(String scheProp) {
        this.scheProp = scheProp;
    }

    public Object getData() {
        return data;
    }

    /**
     * The value is an untyped Object, so readers must cast it to whatever type the property
     * carries.
     */
    public void setData(Object data) {
        this.data = data;
    }
}
