package kd.tmc.psd.business.service.paysche.controller;

import java.util.List;

import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;

/**
 * 排程页面上的一次操作：在一个汇总行的排程行上执行，由 PayScheCalcBaseHandler.doScheFormOperate 运行
 *
 * @param <T> 汇总行类型
 * @param <R> 操作结果类型
 */
public abstract class PayScheFormOperate<T, R> {

    //汇总行id
    private final Long sumId;
    //操作名称
    private final String operateName;

    public PayScheFormOperate(Long sumId, String operateName) {
        this.sumId = sumId;
        this.operateName = operateName;
    }

    public Long getSumId() {
        return sumId;
    }

    public String getOperateName() {
        return operateName;
    }

    /**
     * 执行操作
     *
     * @param sumDataList  汇总行
     * @param scheDataList 页面上的排程行，操作可直接增加行；待删除的行放在结果的 needDeleteDataList 中
     */
    abstract PayScheProcessResult<R> doOperate(List<T> sumDataList, List<PayScheCalcModel> scheDataList);
}
