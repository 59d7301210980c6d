package kd.tmc.psd.business.service.paysche;

import java.util.Map;
import java.util.Set;

import kd.tmc.psd.business.service.paysche.autosche.data.DraftBillCoreData;

/**
 * 按多个组织批量查询可用于排程的票据，结果按组织分组
 */
public interface IDraftBillBatchProvider {

    /** 银行承兑汇票（应收票据） */
    Map<Long, Set<DraftBillCoreData>> getAllBankBills(Set<Long> orgIds);

    /** 商业承兑汇票（应收票据） */
    Map<Long, Set<DraftBillCoreData>> getAllBizBills(Set<Long> orgIds);

    /** 银行承兑汇票（应付票据） */
    Map<Long, Set<DraftBillCoreData>> getAllBankPayBills(Set<Long> orgIds);

    /** 商业承兑汇票（应付票据） */
    Map<Long, Set<DraftBillCoreData>> getAllBizPayBills(Set<Long> orgIds);

    /** 票据类型结算类别为 settleType 的应付票据 */
    Map<Long, Set<DraftBillCoreData>> getPayDraftBills(Set<Long> orgIds, String settleType);

    /** 票据类型结算类别为 settleType 的应收票据 */
    Map<Long, Set<DraftBillCoreData>> getDraftBills(Set<Long> orgIds, String settleType);
}
