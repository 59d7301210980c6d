package kd.tmc.psd.business.service.paysche.autosche.bill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.tmc.psd.business.service.paysche.autosche.data.DraftBillCoreData;
import kd.tmc.psd.business.service.paysche.autosche.data.WaitScheData;

/**
 * 二开选票：付款排程参数 implclass 指定的实现类（公共无参构造）代替标准选票
 */
public interface IPayScheBill {

    /**
     * 为各记录选票，选中的票据id和排票金额写入记录的计算模型
     *
     * @return 选中的票据id，将被锁定
     */
    Set<Long> selectBill(List<WaitScheData> waitScheDataList, Set<DraftBillCoreData> bizPayBills,
                         Set<DraftBillCoreData> bankBills, Set<DraftBillCoreData> bizBills, BigDecimal totalAmt);
}
