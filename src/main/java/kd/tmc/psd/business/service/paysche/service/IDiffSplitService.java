package kd.tmc.psd.business.service.paysche.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;

/**
 * 差额拆分接口：把未支付（未排程）的差额从排程数据上拆出
 */
public interface IDiffSplitService {

    /**
     * 排程处理页面上的差额拆分
     */
    PayScheProcessResult<PayScheCalcModel> dealDiffSplitOfScheProcess(List<PayScheCalcModel> scheDataList,
                                                                      PayScheProcessResult<PayScheCalcModel> result);

    /**
     * 支付排程单的差额拆分，返回新拆出的单据和修改后的原单，不保存
     */
    List<DynamicObject> dealDiffSplitOfPaySche(List<DynamicObject> toBeDiffSplitEntities);
}
