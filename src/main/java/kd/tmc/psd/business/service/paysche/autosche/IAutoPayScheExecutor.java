package kd.tmc.psd.business.service.paysche.autosche;

import java.math.BigDecimal;
import java.util.List;

import kd.tmc.psd.business.service.paysche.autosche.data.WaitScheData;

/**
 * 自动排程执行器
 */
public interface IAutoPayScheExecutor {

    /**
     * 按各记录的规则排程
     *
     * @param waitScheDataList 待排程记录，按顺序处理
     * @param totalAmt         可排程总金额，为 null 时不限
     */
    void execute(List<WaitScheData> waitScheDataList, BigDecimal totalAmt);
}
