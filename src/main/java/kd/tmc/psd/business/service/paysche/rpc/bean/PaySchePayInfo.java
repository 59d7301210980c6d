/*
 * Carries the details of one payment-schedule payment as a mutable bean. Callers fill fields
 * through setters and read them back through getters, with no validation, defaulting or derived
 * values in between. Lists, maps and dates are stored and returned by reference, so an object
 * passed to a setter stays shared between the caller and the bean. toString renders every field in
 * one line for logging, with string fields in single quotes.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Every field starts at the Java default: reference fields are null, and the primitive mergeFlag
 * and isMasterData are false. No constructor is declared, so the implicit no-argument one is the
 * only way to create an instance. No field is final, so an instance can still change after it is
 * handed on.
 */
public class PaySchePayInfo {
    // 付款计划主键
    private Long scheId;
    // 付款计划汇总标识
    private Long summaryId;
    // 所属日期
    private Date expectDate;
    // 预计付款时间
    private Date expectPayDate;
    // 币种
    private Long currencyId;
    // 资金用途
    private Long fundUsageId;
    //计划金额
    private BigDecimal scheAmt;
    //交易类型
    private Long settleTypeId;
    // 交易子类
    private String businessType;
    // 账户标识
    private Long acctBankId;
    // 现金账户标识
    private Long cashAcctId;
    // 机构代码
    private String institutionCode;
    // 机构名称
    private String institutionName;
    // 付款渠道
    private String payChannel;
    // 承兑汇票金额
    private BigDecimal draftBillAmt;
    // 承兑付款方式
    private String draftPayMethod;
    // 承兑付款业务渠道
    private String draftpaychannel;
    // 承兑结算方式
    private Long draftSettleTypeId;
    // 汇票的结算方式
    private String draftSettleType;
    // 汇票标识集合
    private List<Long> draftBillIds;
    // 申请金额
    private BigDecimal applyAmt;
    // 计划余额
    private BigDecimal scheBalance;
    // 计划状态
    private String scheStatus;
    // 批次序列号
    private String batchSeqNo;
    // 是否合并付款
    private boolean mergeFlag;
    //是否主数据回写
    private boolean isMasterData;
    // 源单类型
    private String sourceBillType;
    // 源单标识
    private Long sourceBillId;
    // 源单分录标识
    private String sourceEntryId;
    // 付款类型
    private Long paymentType;
    // 支付申请币种
    private Long applyCurrencyId;
    // 汇率表
    private Long exratetableId;
    // 支付申请参考汇率
    private BigDecimal exchangerate;
    // 报价方式
    private String quotation;
    // 转账单过账状态
    private String transferpost;
    // 批量付款申请标识
    private String batchPayId;
    // 跨境交易类型
    private Long crossTranTypeId;
    // 批量付款申请标识对应的付款计划标识集合
    private List<Long> payIdList;
    // 批量付款申请标识对应的付款计划分录标识集合
    private List<Long> payEntryIdList;
    // 附加字段
    private Map<String, Object> secondaryFields;
    /**
     * Boxed Boolean with no comment of its own, so it has three states: null until set, then true
     * or false. Code that unboxes it directly, as in if (getIsbilldibs()), throws
     * NullPointerException while it is still null.
     */
    private Boolean isbilldibs;
    // 收款单标识
    private Long receiveId;
    // 信用证编号
    private String lcarrivalNo;
    // 承兑付款账户标识
    private Long draftPayAcctId;
    // 汇票ID和金额的映射
    private Map<Long, BigDecimal> draftInfoMap = null;
    // 汇票ID和记录ID的映射
    private Map<Long, Long> draftIdLogIdMap = null;

    /**
     * 收款方类型：pay_payeetype
     */
    private String payeetype;

    // 分录收款单位类型
    /**
     * 收款方类型：pay_payeetype
     */
    private String itempayeetype;

    /**
     * 行项目收款单位
     */
    private Long itempayee;

    /**
     * 收款单位
     */
    private Long payee;

    /**
     * 收款单位名称
     */
    private String payeename;

    /**
     * 收款账户
     */
    private String recaccbankname;

    /**
     * 收款账号
     */
    private String payeebanknum;

    /**
     * 收款银行
     */
    private Long payeebank;

    /**
     * 收款银行名称
     */
    private String payeebankname;

    /**
     * Returns null until setScheId is called, like every boxed identifier getter in this class. A
     * caller that unboxes the result into a long must check for null first.
     */
    public Long getScheId() {
        return scheId;
    }

    public void setScheId(Long scheId) {
        this.scheId = scheId;
    }

    public Long getSummaryId() {
        return summaryId;
    }

    public void setSummaryId(Long summaryId) {
        this.summaryId = summaryId;
    }

    /**
     * java.util.Date is mutable and is returned as the stored object. Calling setTime on the
     * result changes this bean's expectDate as well.
     */
    public Date getExpectDate() {
        return expectDate;
    }

    /**
     * Keeps the caller's Date object itself rather than a copy, so later changes the caller makes
     * to that Date show up here.
     */
    public void setExpectDate(Date expectDate) {
        this.expectDate = expectDate;
    }

    public Date getExpectPayDate() {
        return expectPayDate;
    }

    public void setExpectPayDate(Date expectPayDate) {
        this.expectPayDate = expectPayDate;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getFundUsageId() {
        return fundUsageId;
    }

    public void setFundUsageId(Long fundUsageId) {
        this.fundUsageId = fundUsageId;
    }

    /**
     * BigDecimal is immutable, so sharing the returned value is harmless. equals also compares
     * scale, however: 100.0 and 100.00 are not equal, while compareTo returns 0 for them. Amount
     * checks should use compareTo.
     */
    public BigDecimal getScheAmt() {
        return scheAmt;
    }

    public void setScheAmt(BigDecimal scheAmt) {
        this.scheAmt = scheAmt;
    }

    public Long getSettleTypeId() {
        return settleTypeId;
    }

    public void setSettleTypeId(Long settleTypeId) {
        this.settleTypeId = settleTypeId;
    }

    public Long getAcctBankId() {
        return acctBankId;
    }

    public void setAcctBankId(Long acctBankId) {
        this.acctBankId = acctBankId;
    }

    public Long getCashAcctId() {
        return cashAcctId;
    }

    public void setCashAcctId(Long cashAcctId) {
        this.cashAcctId = cashAcctId;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public void setPayChannel(String payChannel) {
        this.payChannel = payChannel;
    }

    public BigDecimal getDraftBillAmt() {
        return draftBillAmt;
    }

    public void setDraftBillAmt(BigDecimal draftBillAmt) {
        this.draftBillAmt = draftBillAmt;
    }

    public String getDraftPayMethod() {
        return draftPayMethod;
    }

    public void setDraftPayMethod(String draftPayMethod) {
        this.draftPayMethod = draftPayMethod;
    }

    public String getDraftpaychannel() {
        return draftpaychannel;
    }

    public void setDraftpaychannel(String draftpaychannel) {
        this.draftpaychannel = draftpaychannel;
    }

    public Long getDraftSettleTypeId() {
        return draftSettleTypeId;
    }

    public void setDraftSettleTypeId(Long draftSettleTypeId) {
        this.draftSettleTypeId = draftSettleTypeId;
    }

    /**
     * Returns the stored list itself, or null if none was set. Adding to or removing from it
     * changes this bean's draft list.
     */
    public List<Long> getDraftBillIds() {
        return draftBillIds;
    }

    /**
     * Stores the given list reference as is. Nothing here checks these ids against the keys of
     * draftInfoMap or draftIdLogIdMap, or against draftBillAmt.
     */
    public void setDraftBillIds(List<Long> draftBillIds) {
        this.draftBillIds = draftBillIds;
    }

    public BigDecimal getApplyAmt() {
        return applyAmt;
    }

    public void setApplyAmt(BigDecimal applyAmt) {
        this.applyAmt = applyAmt;
    }

    /**
     * Plain stored value. Nothing in this class derives it from scheAmt and applyAmt or checks
     * that it stays within them, so whoever sets one of these amounts must set the others as
     * needed.
     */
    public BigDecimal getScheBalance() {
        return scheBalance;
    }

    public void setScheBalance(BigDecimal scheBalance) {
        this.scheBalance = scheBalance;
    }

    public String getScheStatus() {
        return scheStatus;
    }

    public void setScheStatus(String scheStatus) {
        this.scheStatus = scheStatus;
    }

    public String getBatchSeqNo() {
        return batchSeqNo;
    }

    public void setBatchSeqNo(String batchSeqNo) {
        this.batchSeqNo = batchSeqNo;
    }

    /**
     * A primitive that reads false both when never set and when set to false, so an unset merge
     * flag cannot be told apart from an explicit false.
     */
    public boolean isMergeFlag() {
        return mergeFlag;
    }

    public void setMergeFlag(boolean mergeFlag) {
        this.mergeFlag = mergeFlag;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceEntryId() {
        return sourceEntryId;
    }

    public void setSourceEntryId(String sourceEntryId) {
        this.sourceEntryId = sourceEntryId;
    }

    public Long getApplyCurrencyId() {
        return applyCurrencyId;
    }

    public void setApplyCurrencyId(Long applyCurrencyId) {
        this.applyCurrencyId = applyCurrencyId;
    }

    public Long getExratetableId() {
        return exratetableId;
    }

    public void setExratetableId(Long exratetableId) {
        this.exratetableId = exratetableId;
    }

    public BigDecimal getExchangerate() {
        return exchangerate;
    }

    public void setExchangerate(BigDecimal exchangerate) {
        this.exchangerate = exchangerate;
    }

    public String getQuotation() {
        return quotation;
    }

    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    /**
     * Like payEntryIdList, this list is held by reference and may be null. Nothing here requires
     * the two lists to have the same length or order.
     */
    public List<Long> getPayIdList() {
        return payIdList;
    }

    public void setPayIdList(List<Long> payIdList) {
        this.payIdList = payIdList;
    }

    public List<Long> getPayEntryIdList() {
        return payEntryIdList;
    }

    public void setPayEntryIdList(List<Long> payEntryIdList) {
        this.payEntryIdList = payEntryIdList;
    }

    public String getTransferpost() {
        return transferpost;
    }

    public void setTransferpost(String transferpost) {
        this.transferpost = transferpost;
    }

    /**
     * Values are typed as Object, so a reader must cast each one to the type its writer used. A
     * wrong cast fails with ClassCastException at the reader, not here.
     */
    public Map<String, Object> getSecondaryFields() {
        return secondaryFields;
    }

    public void setSecondaryFields(Map<String, Object> secondaryFields) {
        this.secondaryFields = secondaryFields;
    }

    public String getBatchPayId() {
        return batchPayId;
    }

    public void setBatchPayId(String batchPayId) {
        this.batchPayId = batchPayId;
    }

    public Long getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(Long paymentType) {
        this.paymentType = paymentType;
    }

    /**
     * May return null (see the field), unlike isMergeFlag and isMasterData, which always return a
     * primitive.
     */
    public Boolean getIsbilldibs() {
        return isbilldibs;
    }

    public void setIsbilldibs(Boolean isbilldibs) {
        this.isbilldibs = isbilldibs;
    }

    public Long getReceiveId() {
        return receiveId;
    }

    public void setReceiveId(Long receiveId) {
        this.receiveId = receiveId;
    }

    public Long getDraftPayAcctId() {
        return draftPayAcctId;
    }

    public void setDraftPayAcctId(Long draftPayAcctId) {
        this.draftPayAcctId = draftPayAcctId;
    }

    /**
     * Starts as null, not as an empty map, so callers must check for null before iterating.
     * Entries are keyed by draft id, as the field comment says. Nothing keeps the sum of the
     * values equal to draftBillAmt.
     */
    public Map<Long, BigDecimal> getDraftInfoMap() {
        return draftInfoMap;
    }

    public void setDraftInfoMap(Map<Long, BigDecimal> draftInfoMap) {
        this.draftInfoMap = draftInfoMap;
    }

    /**
     * Null until set, like draftInfoMap. Its key set is independent of draftInfoMap and
     * draftBillIds, so a draft id can be present in one and missing from another.
     */
    public Map<Long, Long> getDraftIdLogIdMap() {
        return draftIdLogIdMap;
    }

    public void setDraftIdLogIdMap(Map<Long, Long> draftIdLogIdMap) {
        this.draftIdLogIdMap = draftIdLogIdMap;
    }

    public String getLcarrivalNo() {
        return lcarrivalNo;
    }

    public void setLcarrivalNo(String lcarrivalNo) {
        this.lcarrivalNo = lcarrivalNo;
    }

    public String getDraftSettleType() {
        return draftSettleType;
    }

    public void setDraftSettleType(String draftSettleType) {
        this.draftSettleType = draftSettleType;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getInstitutionCode() {
        return institutionCode;
    }

    public void setInstitutionCode(String institutionCode) {
        this.institutionCode = institutionCode;
    }

    public String getInstitutionName() {
        return institutionName;
    }

    public void setInstitutionName(String institutionName) {
        this.institutionName = institutionName;
    }

    public Long getCrossTranTypeId() {
        return crossTranTypeId;
    }

    public void setCrossTranTypeId(Long crossTranTypeId) {
        this.crossTranTypeId = crossTranTypeId;
    }

    /**
     * Under JavaBeans naming the getter isMasterData and the setter setMasterData form a property
     * called masterData, not isMasterData. Tools that map properties by name see it under that
     * name, even though the field is isMasterData.
     */
    public boolean isMasterData() {
        return isMasterData;
    }

    /**
     * The parameter is named masterData, so it does not shadow the field, and the plain assignment
     * writes isMasterData without needing this.
     */
    public void setMasterData(boolean masterData) {
        isMasterData = masterData;
    }

    /**
     * payeetype and itempayeetype are separate fields. Neither getter falls back to the other when
     * its own value is null.
     */
    public String getPayeetype() {
        return payeetype;
    }

    public void setPayeetype(String payeetype) {
        this.payeetype = payeetype;
    }

    public String getItempayeetype() {
        return itempayeetype;
    }

    public void setItempayeetype(String itempayeetype) {
        this.itempayeetype = itempayeetype;
    }

    public Long getItempayee() {
        return itempayee;
    }

    public void setItempayee(Long itempayee) {
        this.itempayee = itempayee;
    }

    /**
     * Holds an identifier only. payeename, payeebank and payeebankname are set independently and
     * are not looked up from it.
     */
    public Long getPayee() {
        return payee;
    }

    public void setPayee(Long payee) {
        this.payee = payee;
    }

    public String getPayeename() {
        return payeename;
    }

    public void setPayeename(String payeename) {
        this.payeename = payeename;
    }

    public String getRecaccbankname() {
        return recaccbankname;
    }

    public void setRecaccbankname(String recaccbankname) {
        this.recaccbankname = recaccbankname;
    }

    public String getPayeebanknum() {
        return payeebanknum;
    }

    public void setPayeebanknum(String payeebanknum) {
        this.payeebanknum = payeebanknum;
    }

    public Long getPayeebank() {
        return payeebank;
    }

    public void setPayeebank(Long payeebank) {
        this.payeebank = payeebank;
    }

    public String getPayeebankname() {
        return payeebankname;
    }

    public void setPayeebankname(String payeebankname) {
        this.payeebankname = payeebankname;
    }

    /**
     * Builds the text from every field, including the maps, lists and secondaryFields through
     * their own toString, so the output can be long when those collections are large.
     */
    @Override
    public String toString() {
        // String fields are wrapped in single quotes while numbers, dates and collections are not.
        // A null businessType therefore prints as businessType='null', while a null scheId prints
        // as scheId=null. A scheAmt of 100.00 prints as 100.00, because BigDecimal.toString keeps
        // the scale. Dates print through Date.toString, which uses the default time zone.
        return "PaySchePayInfo{" + "scheId=" + scheId + ", summaryId=" + summaryId + ", expectDate=" + expectDate
            + ", expectPayDate=" + expectPayDate + ", currencyId=" + currencyId + ", fundUsageId=" + fundUsageId
            + ", scheAmt=" + scheAmt + ", settleTypeId=" + settleTypeId + ", businessType='" + businessType + '\''
            + ", acctBankId=" + acctBankId + ", cashAcctId=" + cashAcctId + ", institutionCode='" + institutionCode
            + '\'' + ", institutionName='" + institutionName + '\'' + ", payChannel='" + payChannel + '\''
            + ", draftBillAmt=" + draftBillAmt + ", draftPayMethod='" + draftPayMethod + '\'' + ", draftpaychannel='"
            + draftpaychannel + '\'' + ", draftSettleTypeId=" + draftSettleTypeId + ", draftSettleType='"
            + draftSettleType + '\'' + ", draftBillIds=" + draftBillIds + ", applyAmt=" + applyAmt + ", scheBalance="
            + scheBalance + ", scheStatus='" + scheStatus + '\'' + ", applyCurrencyId=" + applyCurrencyId
            + ", exratetableId=" + exratetableId + ", exchangerate=" + exchangerate + ", quotation='" + quotation + '\''
            + ", transferpost='" + transferpost + '\'' + ", batchPayId='" + batchPayId + '\'' + ", crossTranTypeId="
            + crossTranTypeId + ", batchSeqNo='" + batchSeqNo + '\'' + ", mergeFlag=" + mergeFlag + ", isMasterData="
            + isMasterData + ", sourceBillType='" + sourceBillType + '\'' + ", sourceBillId=" + sourceBillId
            + ", sourceEntryId='" + sourceEntryId + '\'' + ", paymentType=" + paymentType + ", payIdList=" + payIdList
            + ", payEntryIdList=" + payEntryIdList + ", secondaryFields=" + secondaryFields + ", isbilldibs="
            + isbilldibs + ", receiveId=" + receiveId + ", lcarrivalNo='" + lcarrivalNo + '\'' + ", draftPayAcctId="
            + draftPayAcctId + ", draftInfoMap=" + draftInfoMap + ", draftIdLogIdMap=" + draftIdLogIdMap
            + ", payeetype='" + payeetype + '\'' + ", itempayeetype='" + itempayeetype + '\'' + ", itempayee="
            + itempayee + ", payee=" + payee + ", payeename='" + payeename + '\'' + ", recaccbankname='"
            + recaccbankname + '\'' + ", payeebanknum='" + payeebanknum + '\'' + ", payeebank=" + payeebank
            + ", payeebankname='" + payeebankname + '\'' + '}';
    }
}
