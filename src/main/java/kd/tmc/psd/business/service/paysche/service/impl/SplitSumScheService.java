/*
 * Computes the one summary row of a split page as the split source's apply amount minus the apply
 * amounts of all split rows, returned as a single-element list.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kd.tmc.psd.business.service.paysche.ISumScheService;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.sum.PayScheSplitSumData;

/**
 * 拆分汇总：拆分页面只有一个汇总行，即拆分源单减去全部拆分行后的余额
 */
public class SplitSumScheService implements ISumScheService<PayScheSplitSumData> {

    private final PayScheCalcModel originData;

    public SplitSumScheService(PayScheCalcModel originData) {
        this.originData = originData;
    }

    @Override
    public List<PayScheSplitSumData> sumScheData(Long sumId, List<PayScheCalcModel> scheDataList) {
        // E.g. a source of 1000 with rows of 300 and 200 gives 500; an empty list gives 1000, and
        // rows that exceed the source give a negative balance.
        BigDecimal splitBalance = originData.getApplyAmt();
        for (PayScheCalcModel calcModel : scheDataList) {
            splitBalance = splitBalance.subtract(calcModel.getApplyAmt());
        }
        return Collections.singletonList(new PayScheSplitSumData(splitBalance));
    }
}
