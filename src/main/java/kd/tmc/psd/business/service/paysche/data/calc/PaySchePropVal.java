/*
 * Holds one calculation property's value together with the bill field it maps to and that field's
 * flags. PayScheCalcModel keys these entries by scheCalcProp, and PayScheServiceImpl searches them
 * by scheProp and copies every field when it clones a model.
 */
package kd.tmc.psd.business.service.paysche.data.calc;

/**
 * 算法模型中一个计算属性的值：计算属性名、对应的排程单属性名及其值
 */
public class PaySchePropVal {

    /**
     * Matches the key under which the entry sits in PayScheCalcModel's map.
     */
    private String scheCalcProp;

    /**
     * PayScheServiceImpl finds entries by this name; it is null for entries that
     * PayScheCalcModel.setCalcPropVal creates.
     */
    private String scheProp;

    private boolean editable;

    private boolean combineUnique;

    private String payScheDataSetting;

    /**
     * Raw value as stored; it may be a DynamicObject, a String, a number, a Boolean, a list or an
     * array, and the typed getters of PayScheCalcModel convert it.
     */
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

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isCombineUnique() {
        return combineUnique;
    }

    public void setCombineUnique(boolean combineUnique) {
        this.combineUnique = combineUnique;
    }

    public String getPayScheDataSetting() {
        return payScheDataSetting;
    }

    public void setPayScheDataSetting(String payScheDataSetting) {
        this.payScheDataSetting = payScheDataSetting;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
