package kd.tmc.psd.business.service.paysche;

import java.math.BigDecimal;
import java.util.List;

import kd.tmc.psd.business.bean.PayScheParam;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;

/**
 * 付款排程服务
 */
public interface IPayScheService {

    /**
     * 一键自动排程：按规则为参数中的计算模型选票、排款，结果写回计算模型
     */
    void autoScheduleByOneKey(PayScheParam param);

    /**
     * 设定拆分模式
     */
    void setSplit(boolean split);

    /**
     * 拆分为资金支付段
     */
    void setFund(boolean fund);

    /**
     * 拆分至票据支付段
     */
    void setDraft(boolean draft);

    /**
     * 拆分源单副本，作为拆分页面的第一行
     */
    PayScheProcessResult<PayScheCalcModel> createSplitOriginData(PayScheCalcModel originData);

    /**
     * 从源单拆出新行，金额为源单尚未拆分的余额
     */
    PayScheProcessResult<PayScheCalcModel> split(PayScheCalcModel originData);

    /**
     * 从源单拆出给定金额的新行
     */
    PayScheProcessResult<PayScheCalcModel> split(PayScheCalcModel originData, BigDecimal splitAmt);

    /**
     * 拆分页面删除的行，不再计入源单已拆分的金额
     */
    void removeSplitData(List<PayScheCalcModel> splitDataList);
}
