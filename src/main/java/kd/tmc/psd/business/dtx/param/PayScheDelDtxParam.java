/*
 * A serializable wrapper that passes the PayScheDelDtxModel list to the delete step. The list is
 * stored by reference and is null until setDtxParam is called.
 */
package kd.tmc.psd.business.dtx.param;

import java.io.Serializable;
import java.util.List;

import kd.tmc.psd.business.dtx.model.PayScheDelDtxModel;

/**
 * 排程单删除事务步骤的参数：待删除的排程单模型集合
 */
public class PayScheDelDtxParam implements Serializable {
    // 待删除的排程单模型集合
    private List<PayScheDelDtxModel> dtxParam;

    public List<PayScheDelDtxModel> getDtxParam() {
        return dtxParam;
    }

    public void setDtxParam(List<PayScheDelDtxModel> dtxParam) {
        this.dtxParam = dtxParam;
    }
}
