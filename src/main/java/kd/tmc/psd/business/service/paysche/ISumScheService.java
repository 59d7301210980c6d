package kd.tmc.psd.business.service.paysche;

import java.util.List;

import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;

/**
 * 排程数据汇总接口：由页面上的排程行生成汇总行
 */
public interface ISumScheService<T> {

    /**
     * 汇总排程行
     *
     * @param sumId        汇总行id
     * @param scheDataList 页面上的排程行
     * @return 汇总行
     */
    List<T> sumScheData(Long sumId, List<PayScheCalcModel> scheDataList);
}
