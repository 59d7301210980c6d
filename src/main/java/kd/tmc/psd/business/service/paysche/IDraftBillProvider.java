package kd.tmc.psd.business.service.paysche;

import java.util.Set;

import kd.tmc.psd.business.service.paysche.autosche.data.DraftBillCoreData;

/**
 * 按单个组织查询可用于排程的票据
 */
public interface IDraftBillProvider {

    /** 银行承兑汇票（应收票据） */
    Set<DraftBillCoreData> getAllBankBills(long orgId);

    /** 商业承兑汇票（应收票据） */
    Set<DraftBillCoreData> getAllBizBills(long orgId);

    /** 银行承兑汇票（应付票据） */
    Set<DraftBillCoreData> getAllBankPayBills(long orgId);

    /** 商业承兑汇票（应付票据） */
    Set<DraftBillCoreData> getAllBizPayBills(long orgId);
}
