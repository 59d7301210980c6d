/*
 * Single-organisation counterpart of the batch lookup: it returns, as one flat set, the draft
 * bills one org may use for payment scheduling. Receivable bills match either by owning company or
 * through an enabled bill pool the org belongs to. The org's isShowUnLockBill parameter is read on
 * each call and decides whether unlocked pool bills count. Payable bills match by drawer company.
 * Each public getter builds a filter list and hands it to a loader that maps rows to
 * DraftBillCoreData; on the receivable side the loader also fills org, bill medium and bank
 * account.
 */
package kd.tmc.psd.business.service.paysche.autosche.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.IDraftBillProvider;
import kd.tmc.psd.business.service.paysche.autosche.data.DraftBillCoreData;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;

/**
 * @description: 根据单个组织查询单个付款类型的
 */
public class DraftBillProvider implements IDraftBillProvider {

    /**
     * volatile, so a thread that sees a non-null instance also sees it fully constructed; the
     * unlocked fast path in getInstance relies on this.
     */
    private static volatile DraftBillProvider instance ;
    private DraftBillProvider(){
    }


    public static DraftBillProvider getInstance(){
        // Once the instance exists, callers return here without taking the lock.
        if(instance != null){
            return instance;
        }

        synchronized(DraftBillProvider.class){
            // Checked again under the lock, because another thread may have created the instance
            // between the first check and acquiring the lock.
            if(instance == null){
                instance = new DraftBillProvider();
            }

            return instance;
        }
    }



    /** 根据付款类型获取所有银行承兑汇票
     * @param orgId 组织id
     * @return 票据数据
     */
    @Override
    public Set<DraftBillCoreData> getAllBankBills(long orgId) {
        // Settle-type code "6" is resolved to draft bill type ids, which limit both the direct and
        // the pool branch.
        List<Object> billTypeIdList = PayScheHelper.getBillTypeIdList(SettleMentTypeEnum.BANK.getValue());
        List<QFilter> filters = this.getBillFilterList(orgId, billTypeIdList);

        return this.getDraftBills(filters);

    }

    /** 获取所有商业汇票
     * @param orgId 组织id
     * @return 票据数据
     */
    @Override
    public Set<DraftBillCoreData> getAllBizBills(long orgId) {
        // Same path as getAllBankBills, with settle-type code "5".
        List<Object> billTypeIdList = PayScheHelper.getBillTypeIdList(SettleMentTypeEnum.BUSINESS.getValue());
        List<QFilter> filters = this.getBillFilterList(orgId, billTypeIdList);

        return this.getDraftBills(filters);
    }

    /**
     * 从票据本身，或者票据池，过滤查询票据符合条件的票据
     *
     * @param orgId 组织id
     * @param billTypeIdList 汇票类型ids
     * @return 过滤条件
     */
    public List<QFilter> getBillFilterList(Long orgId, List<Object> billTypeIdList) {
        // Direct branch: the bill's company equals orgId, and it is a received bill with the same
        // status, lock and source-whitelist conditions as the batch provider.
        QFilter draftFilter = new QFilter("company", "=", orgId);
        draftFilter.and(new QFilter("rptype", "=", "receivebill"));

        // A null type list drops the type condition from this branch only; the pool branch still
        // uses the list as given.
        if (billTypeIdList != null) {
            draftFilter.and(new QFilter("draftbilltype", "in", billTypeIdList));
        }

        draftFilter.and(new QFilter("istransfer", "=", "1"));
        draftFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        draftFilter.and(new QFilter("isendorsepay", "=", "0").or(
                new QFilter("locksourcebilltype", "=", "psd_schedulebill")));
        draftFilter.and(new QFilter("draftbillstatus", "=", "registered"));

        draftFilter.and(new QFilter("source", "in",
                new String[]{"handregister", "apply", "cdm", "cas", "bei", "cdm-draftallocate"}));
        // The pool branch is ORed onto the whole direct filter. A null result (no enabled pool for
        // the org) leaves only the direct branch.
        QFilter inDraftPoolQFilter = this.getInDraftPoolQFilter(orgId, billTypeIdList);
        if (inDraftPoolQFilter != null) {
            draftFilter.or(inDraftPoolQFilter);
        }

        return Collections.singletonList(draftFilter);
    }

    /**
     * Finds enabled pools where orgId is the pool's company or appears in its entry rows. It
     * returns null when there are none.
     */
    private QFilter getInDraftPoolQFilter(Long orgId, List<Object> billTypeIdList) {

        //满足当前主组织 或锁定方组织再表体中
        DynamicObjectCollection billPools = QueryServiceHelper.query("cdm_billpool", "id"
                , new QFilter[]{ new QFilter("entryentity.e_company", "=", orgId).or(new QFilter("company", "=", orgId)),  new QFilter("enable", "=", "1")});
        List<Long> poolIds = new ArrayList<>(billPools.size());
        for (DynamicObject pool : billPools) {
            poolIds.add(pool.getLong("id"));
        }
        if (EmptyUtil.isEmpty(poolIds)) {
            return null;
        }
        QFilter qFilterBillPool = new QFilter("billpool", "in", poolIds);
        // Read per org on each call, and only after a pool is found, so orgs without pools skip
        // this lookup. The value is unboxed straight into a boolean.
        boolean isShowUnLockBill = (boolean) SystemParamServiceHelper.getAppParameter(AppMetadataCache.getAppInfo("cdm").getId(),
                "08", orgId, "isShowUnLockBill");
         // With the parameter on, unlocked (status 0 or empty) pool bills count too. In both modes
         // a locked bill counts only when orgId is the locking org.
         if (isShowUnLockBill){
             qFilterBillPool.and(new QFilter("poollockstatus", "=", "0").or(QFilter.isNull("poollockstatus"))
                     .or(new QFilter("poollockstatus", "=", "1").and(new QFilter("poollockorg", "=", orgId))));
         }else {
             qFilterBillPool.and(new QFilter("poollockstatus", "=", "1").and(new QFilter("poollockorg", "=", orgId)));
         }
        qFilterBillPool.and(new QFilter("rptype", "=", "receivebill"));
        qFilterBillPool.and(new QFilter("draftbilltype", "in", billTypeIdList));
        qFilterBillPool.and(new QFilter("istransfer", "=", "1"));
        qFilterBillPool.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        qFilterBillPool.and(new QFilter("isendorsepay", "=", "0").or(
                new QFilter("locksourcebilltype", "=", "psd_schedulebill")));
        qFilterBillPool.and(new QFilter("draftbillstatus", "=", "registered"));
        // 来源为现金管理的票据除外
        qFilterBillPool.and( new QFilter("source", "!=", "cas"));

        return qFilterBillPool;
    }

    /**
     * 根据汇票过滤条件获取信息
     *
     * @param filters 过滤条件
     * @return 票据数据
     */
    public Set<DraftBillCoreData> getDraftBills(List<QFilter> filters) {
        // Besides the fields the batch loader reads, this also loads draftbilltype.billmedium,
        // bankaccount and company.
        DynamicObject[] billList = BusinessDataServiceHelper.load("cdm_receivablebill",
                "id, draftbillexpiredate, accepterbankno, accepterbank.name, amount, "
                        + "currency, isendorsepay, locksourcebillid, draftbilltype.settlementtypebd,source,availableamount," +
                        //汇票存放介质和银行账号
                        "draftbilltype.billmedium,bankaccount, company",
                filters.toArray(new QFilter[0]));
        // Each row becomes one DraftBillCoreData collected into a Set. There is no grouping, so
        // the owning org is stored on each item instead.
        return Arrays.stream(billList).map(bill -> {
            DraftBillCoreData data = new DraftBillCoreData();
            data.setId(bill.getLong("id"));
            data.setAmt(bill.getBigDecimal("amount"));
            data.setAvaliableAmount(bill.getBigDecimal("availableamount"));
            data.setDate(bill.getDate("draftbillexpiredate"));
            data.setBankCode(bill.getString("accepterbankno"));
            data.setBankName(bill.getString("accepterbank.name"));
            Long currencyId = Optional.ofNullable(bill.getDynamicObject("currency")).map(dynObj -> Long.valueOf(dynObj.getPkValue().toString())).orElseGet(() -> null);
            data.setCurrencyId(currencyId);
            // A bill without a company gets org id 0, not null.
            Long orgId = Optional.ofNullable(bill.getDynamicObject("company")).map(dynObj -> Long.valueOf(dynObj.getPkValue().toString())).orElseGet(() -> 0L);
            data.setOrgId(orgId);
            data.setLockSourceId(bill.getLong("locksourcebillid"));
            data.setLocked(bill.getBoolean("isendorsepay"));

            // 获取汇票关联结算方式 ，见表单： 汇票类型
            DynamicObjectCollection linkSettypeObjs = bill.getDynamicObjectCollection("draftbilltype.settlementtypebd");

            Set<Long> linkIds = linkSettypeObjs.stream().filter(Objects::nonNull)
                    .map(settype -> settype.getLong("fbasedataid.id")).collect(Collectors.toSet());
            data.setSettleTypeIdLst(linkIds);
            data.setSourceSys(bill.getString("source"));

            // 汇票存放介质和银行账号
            data.setBillMedium(bill.getString("draftbilltype.billmedium"));
            Long bankAccountId = Optional.ofNullable(bill.getDynamicObject("bankaccount")).map(dynObj -> Long.valueOf(dynObj.getPkValue().toString())).orElseGet(() -> null);
            // A bill without a bank account gets id 0, so setBankAccountId never receives null.
            if (bankAccountId == null){
                //为null，这里也塞个0
                bankAccountId = 0L;
            }
            data.setBankAccountId(bankAccountId);

            return data;
        }).collect(Collectors.toSet());
    }

    /**
     *  获取所有银行承兑汇票(付款单中)
     * @param orgId 组织id
     * @return 票据数据
     */
    @Override
    public Set<DraftBillCoreData> getAllBankPayBills(long orgId){
        List<Object> billTypeIdList = PayScheHelper.getBillTypeIdList(SettleMentTypeEnum.BANK.getValue());
        List<QFilter> filters = this.getPayBillFilterList(orgId, billTypeIdList);
        // Payable-side counterpart of getAllBankBills: it matches by drawer company and has no
        // pool branch.
        return this.getDraftPayBills(filters);

    }

    /** 获取所有商票(付款单中)
     * @param orgId 组织id
     * @return 票据数据
     */
    @Override
    public Set<DraftBillCoreData> getAllBizPayBills(long orgId){
        List<Object> billTypeIdList = PayScheHelper.getBillTypeIdList(SettleMentTypeEnum.BUSINESS.getValue());
        List<QFilter> filters = this.getPayBillFilterList(orgId, billTypeIdList);
        return this.getDraftPayBills(filters);
    }

    /**
     * ANDed conditions keyed on drawercompany. Unlike the batch version, this also requires
     * eassrcid to equal a single-space string.
     */
    private List<QFilter> getPayBillFilterList(Long orgId, List<Object> billTypeIdList) {
        return Arrays.asList(
                new QFilter("drawercompany", "=", orgId),
                new QFilter("rptype", "=", "paybill"),
                new QFilter("draftbilltype", "in", billTypeIdList),
                new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                new QFilter("isendorsepay", "=", "0").or(
                        new QFilter("locksourcebilltype", "=", "psd_schedulebill")),
                new QFilter("draftbillstatus", "=", "registered"),
                //原始单据id
                new QFilter("eassrcid", "="," ")
        );
    }

    /**
     * 根据汇票过滤条件获取信息(付款单中)
     *
     * @param filters 过滤条件
     * @return 票据数据
     */
    private Set<DraftBillCoreData> getDraftPayBills(List<QFilter> filters) {
        // Same fields as the batch payable load minus company, since the result is not grouped by
        // org.
        DynamicObject[] billList = BusinessDataServiceHelper.load("cdm_payablebill"
                , "id, draweraccount, amount, currency, receivername, isendorsepay ,locksourcebillid, "
                        + "draftbilltype.settlementtypebd,source,availableamount", filters.toArray(new QFilter[0]));
        return Arrays.stream(billList).map(bill -> {
            DraftBillCoreData data = new DraftBillCoreData();
            data.setId(bill.getLong("id"));
            Long drawerAccId = Optional.ofNullable(bill.getDynamicObject("draweraccount"))
                    .map(dynObj -> Long.valueOf(dynObj.getPkValue().toString())).orElseGet(() -> null);
            // Drawer account id, or null when the bill has none.
            data.setAccountId(drawerAccId);

            data.setAmt(bill.getBigDecimal("amount"));
            data.setAvaliableAmount(bill.getBigDecimal("availableamount"));
            Long currencyId = Optional.ofNullable(bill.getDynamicObject("currency")).map(dynObj -> Long.valueOf(dynObj.getPkValue().toString())).orElseGet(() -> null);
            data.setCurrencyId(currencyId);

            // The receiver name is stored trimmed, as on the batch payable side.
            data.setRecName(bill.getString("receivername").trim());
            data.setLockSourceId(bill.getLong("locksourcebillid"));
            data.setLocked(bill.getBoolean("isendorsepay"));

            // 获取汇票关联结算方式 ，见表单： 汇票类型
            DynamicObjectCollection linkSettypeObjs = bill
                    .getDynamicObjectCollection("draftbilltype.settlementtypebd");

            Set<Long> linkIds = linkSettypeObjs.stream().filter(Objects::nonNull)
                    .map(settype -> settype.getLong("fbasedataid.id")).collect(Collectors.toSet());
            data.setSettleTypeIdLst(linkIds);
            data.setSourceSys(bill.getString("source"));
            return data;
        }).collect(Collectors.toSet());
    }
}
