/*
 * Bundles what the schedule service needs for one organization in a single call to
 * autoScheduleByOneKey. That is the calc models to schedule, which also receive the results, and
 * the page id that keys the bill lock cache. It also holds four pools of selectable bills, split
 * by bank or business and by receivable or payable, plus the organization's default cash and bank
 * accounts. Every field is a plain mutable property with no defaults beyond Java's, so the object
 * fields start null and oneKeySche starts false until set.
 */
package kd.tmc.psd.business.bean;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.psd.business.service.paysche.autosche.data.DraftBillCoreData;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;

/**
 * 付款排程服务参数：一个组织的待排程数据、可选票据和默认账户
 */
public class PayScheParam {

    /**
     * A boxed Long, so it stays null if never set; callers unboxing it must set it first.
     */
    private Long orgId;

    /** 待排程的计算模型，排程结果写回其中 */
    private List<PayScheCalcModel> scheDataList;

    /** 票据锁定缓存所属页面 */
    private String pageId;

    /** 可选银行票据 */
    private Set<DraftBillCoreData> bankBills;

    /** 可选银行付款票据 */
    private Set<DraftBillCoreData> bankPayBills;

    /** 可选商业票据 */
    private Set<DraftBillCoreData> bizBills;

    /** 可选商业付款票据 */
    private Set<DraftBillCoreData> bizPayBills;

    /** 组织的默认现金账户 */
    private DynamicObject defaultCashAccounts;

    /** 组织的默认银行账户 */
    private DynamicObject defaultBankAccounts;

    /** 一键自动排程 */
    private boolean oneKeySche;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<PayScheCalcModel> getScheDataList() {
        return scheDataList;
    }

    public void setScheDataList(List<PayScheCalcModel> scheDataList) {
        this.scheDataList = scheDataList;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /**
     * These pools are sets of DraftBillCoreData, which compare by bill id only. Adding two objects
     * with the same id keeps just the first one.
     */
    public Set<DraftBillCoreData> getBankBills() {
        return bankBills;
    }

    public void setBankBills(Set<DraftBillCoreData> bankBills) {
        this.bankBills = bankBills;
    }

    public Set<DraftBillCoreData> getBankPayBills() {
        return bankPayBills;
    }

    public void setBankPayBills(Set<DraftBillCoreData> bankPayBills) {
        this.bankPayBills = bankPayBills;
    }

    public Set<DraftBillCoreData> getBizBills() {
        return bizBills;
    }

    public void setBizBills(Set<DraftBillCoreData> bizBills) {
        this.bizBills = bizBills;
    }

    public Set<DraftBillCoreData> getBizPayBills() {
        return bizPayBills;
    }

    public void setBizPayBills(Set<DraftBillCoreData> bizPayBills) {
        this.bizPayBills = bizPayBills;
    }

    /**
     * Holds a single DynamicObject, not a collection. It is null until the caller sets it.
     */
    public DynamicObject getDefaultCashAccounts() {
        return defaultCashAccounts;
    }

    public void setDefaultCashAccounts(DynamicObject defaultCashAccounts) {
        this.defaultCashAccounts = defaultCashAccounts;
    }

    public DynamicObject getDefaultBankAccounts() {
        return defaultBankAccounts;
    }

    public void setDefaultBankAccounts(DynamicObject defaultBankAccounts) {
        this.defaultBankAccounts = defaultBankAccounts;
    }

    /**
     * A primitive, so it reads false for any parameter where the setter was never called.
     */
    public boolean isOneKeySche() {
        return oneKeySche;
    }

    public void setOneKeySche(boolean oneKeySche) {
        this.oneKeySche = oneKeySche;
    }
}
