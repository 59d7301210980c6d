package kd.sdk.tmc.psd.extpoint;

import java.util.Set;

import kd.sdk.tmc.psd.extpoint.param.SelectBillParam;

/**
 * 付款排程选票规则选票的扩展：从候选票据中筛出可选的票据
 */
public interface IPayScheduleSelectBill {

    /**
     * @param param 排程信息、合并排程的各条排程信息和候选票据id
     * @return 可选的票据id，空集合表示没有可选票据；null 表示不参与，沿用候选票据
     */
    Set<Long> selectBills(SelectBillParam param);
}
