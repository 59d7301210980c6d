/*
 * Loads draft bills for many organisations at once and groups them by company id, for payment
 * scheduling. Receivable bills come from getDraftBills(Set, String). It reads each org's cdm
 * isshowunlockbill parameter from cache, splits the orgs into two groups and builds one filter per
 * group: bills the org owns directly, OR bills held in an enabled bill pool the org belongs to,
 * with pool lock rules that differ per group. It then merges both loads. Payable bills come from
 * getPayDraftBills, which filters on drawer company only. Both paths map rows to DraftBillCoreData
 * the same way, and callers share one instance through getInstance.
 */
package kd.tmc.psd.business.service.paysche.autosche.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.IDraftBillBatchProvider;
import kd.tmc.psd.business.service.paysche.autosche.data.DraftBillCoreData;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;

/**
 * @description: 汇票的批量查询
 */
public class DraftBillBatchProvider implements IDraftBillBatchProvider {

    private static Log logger = LogFactory.getLog(DraftBillBatchProvider.class);

    /**
     * Protected, so besides subclasses only code in this package can construct it; other callers
     * go through getInstance.
     */
    protected DraftBillBatchProvider() {
    }

    // 静态内部类，为了保证单例
    static class Singleton {
        /**
         * Holder idiom: INSTANCE is built when Singleton is first touched, which is the first
         * getInstance call, and JVM class initialisation guarantees that happens once even under
         * concurrent calls.
         */
        private static final DraftBillBatchProvider INSTANCE = new DraftBillBatchProvider();
    }

    public static DraftBillBatchProvider getInstance() {
        return Singleton.INSTANCE;
    }


    /** 根据付款类型获取所有银行承兑汇票
     * @param orgIds 组织ids
     * @return 返回 组织id和票据的对应关系
     */
    @Override
    public Map<Long, Set<DraftBillCoreData>> getAllBankBills(Set<Long> orgIds) {
        // The settle-type code "6" is turned into draft bill type ids by
        // PayScheHelper.getBillTypeIdList; the map is keyed by the bill's company id.
        return this.getDraftBills(orgIds, SettleMentTypeEnum.BANK.getValue());
    }

    /** 获取所有商业汇票
     * @param orgIds 组织ids
     * @return 返回 组织id和票据的对应关系
     */
    @Override
    public Map<Long, Set<DraftBillCoreData>> getAllBizBills(Set<Long> orgIds) {
        // Same path as getAllBankBills, only with settle-type code "5".
        return this.getDraftBills(orgIds, SettleMentTypeEnum.BUSINESS.getValue());
    }

    /**
     *  获取所有银行承兑汇票(付款单中)
     * @param orgIds 组织ids
     * @return key是组织ids, value是票据的数据
     */
    @Override
    public Map<Long, Set<DraftBillCoreData>> getAllBankPayBills(Set<Long> orgIds){
        // Payable-side lookup: it matches on drawer company rather than owning company and has no
        // bill pool branch.
        return this.getPayDraftBills(orgIds, SettleMentTypeEnum.BANK.getValue());
    }

    /** 获取所有商票(付款单中)
     * @param orgIds 组织ids
     * @return key是组织ids, value是票据的数据
     */
    @Override
    public Map<Long, Set<DraftBillCoreData>> getAllBizPayBills(Set<Long> orgIds){
        return this.getPayDraftBills(orgIds, SettleMentTypeEnum.BUSINESS.getValue());
    }

    @Override
    public Map<Long, Set<DraftBillCoreData>> getPayDraftBills(Set<Long> orgIds, String settleType) {
        // The pay side needs no system parameter, so the type ids and org set go straight into a
        // flat AND filter list.
        List<Object> billTypeIdList = PayScheHelper.getBillTypeIdList(settleType);
        List<QFilter> filters = this.getPayBillFilterList(orgIds, billTypeIdList);
        return this.getDraftPayBills(filters);
    }

    @Override
    public Map<Long, Set<DraftBillCoreData>> getDraftBills(Set<Long> orgIds, String settleType){
        List<Object> billTypeIdList = PayScheHelper.getBillTypeIdList(settleType);
        // Copied into a List because the batch parameter loader takes a list of org ids.
        List<Long> orgIdsList = new ArrayList<>(10);
        orgIdsList.addAll(orgIds);
        // One cached call returns the cdm app parameters of set "08" for every org, keyed by org
        // id as a string.
        Map<String, Map<String, Object>> sysParameters = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(
                new AppParam(AppMetadataCache.getAppInfo("cdm").getId(), "08", null, 0L), orgIdsList);
        Set<Long> showUnLockBillOrgIds = new HashSet<>(16);
        Set<Long> blankUnLockBillOrgIds = new HashSet<>(16);
        for (Map.Entry<String, Map<String, Object>> entry : sysParameters.entrySet()) {
            Long orgId = Long.valueOf(entry.getKey());
            Map<String, Object> values = entry.getValue();
            boolean show = false;
            // A missing parameter map or a missing isshowunlockbill entry counts as false, so that
            // org lands in the lock-only group.
            if (values != null && values.get("isshowunlockbill") != null) {
                show = (boolean) values.get("isshowunlockbill");
            }
            if (show) {
                showUnLockBillOrgIds.add(orgId);
            } else {
                blankUnLockBillOrgIds.add(orgId);
            }
        }
        // Each returned key goes into exactly one group, so the sum equals the number of parameter
        // entries. If that differs from the requested org count, the whole call fails. Example:
        // orgIds {1,2,3} with parameters for 1 and 2 only gives 2 != 3 and a KDBizException.
        if ((showUnLockBillOrgIds.size() + blankUnLockBillOrgIds.size()) != orgIds.size()) {
            String message = ResManager.loadKDString("查询组织系统参数个数与实际组织数量不相同。", "DraftBillBatchProvider_0", "tmc-psd-business", new Object[0]);
            logger.info(message);
            throw new KDBizException(message);
        }
        // Two separate filters are needed because the pool lock condition differs per group.
        List<QFilter> showFilters = getBillFilterList(showUnLockBillOrgIds, billTypeIdList, true);
        List<QFilter> blankFilters = getBillFilterList(blankUnLockBillOrgIds, billTypeIdList, false);
        // Each call is a full load of cdm_receivablebill and returns a new map.
        Map<Long, Set<DraftBillCoreData>> showDraftBillCoreData = this.getDraftBills(showFilters);
        Map<Long, Set<DraftBillCoreData>> blankDraftBillCoreData = this.getDraftBills(blankFilters);
        // The blank-group result is merged into the show-group map; where a company key is in
        // both, the two sets are joined.
        blankDraftBillCoreData.forEach((orgId, bills) -> showDraftBillCoreData.computeIfAbsent(orgId, k -> new HashSet<>(16)).addAll(bills));
        return showDraftBillCoreData;
    }
    /**
     * 获取 QFilter,其中包含锁定池中有效组织是当前组织的票据, 还包含系统参数， 是否显示票据池中所有票据
     *
     * @param orgIds 组织ids
     * @param billTypeIdList 汇票类型ids
     * @param isShowUnLockBill 是否显示票据池中未锁定的票据
     * @return 过滤条件
     */
    private List<QFilter> getBillFilterList(Set<Long> orgIds, List<Object> billTypeIdList, boolean isShowUnLockBill) {
        // Direct branch: the bill is owned by one of the orgs, is received, has a requested type,
        // istransfer 1, billstatus C and draftbillstatus registered. It is either not
        // endorse-locked or locked by a psd_schedulebill, and its source is one of the listed
        // systems.
        QFilter draftFilter = new QFilter("company", "in", orgIds);
        draftFilter.and(new QFilter("rptype", "=", "receivebill"));
        draftFilter.and(new QFilter("draftbilltype", "in", billTypeIdList));
        draftFilter.and(new QFilter("istransfer", "=", "1"));
        draftFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        draftFilter.and(new QFilter("isendorsepay", "=", "0").or(
                new QFilter("locksourcebilltype", "=", "psd_schedulebill")));
        draftFilter.and(new QFilter("draftbillstatus", "=", "registered"));
        draftFilter.and(new QFilter("source", "in",
                new String[]{"handregister", "apply", "cdm", "cas", "bei", "cdm-draftallocate"}));
        // The pool branch is ORed onto the whole direct filter, so a bill qualifies by either
        // route. When no enabled pool exists for these orgs, only the direct branch applies.
        QFilter inDraftPoolQFilter = this.getInDraftPoolQFilter(orgIds, billTypeIdList, isShowUnLockBill);
        if (inDraftPoolQFilter != null) {
            draftFilter.or(inDraftPoolQFilter);
        }
        // Returned as one combined filter so the OR spans both branches instead of being ANDed
        // with other list entries.
        return Collections.singletonList(draftFilter);
    }

    /**
     * Selects enabled bill pools where any of the orgs is the pool's company or appears in the
     * pool's entry rows, then builds a filter for bills held in those pools.
     */
    private QFilter getInDraftPoolQFilter(Set<Long> orgIds, List<Object> billTypeIdList,boolean isShowUnLockBill ) {
        //满足当前主组织 或锁定方组织再表体中
        DynamicObjectCollection billPools = QueryServiceHelper.query("cdm_billpool", "id"
                , new QFilter[]{ new QFilter("entryentity.e_company", "in", orgIds).or(new QFilter("company", "in", orgIds)),  new QFilter("enable", "=", "1")});
        List<Long> poolIds = new ArrayList<>(billPools.size());
        for (DynamicObject pool : billPools) {
            poolIds.add(pool.getLong("id"));
        }
        // No matching pool returns null, which tells getBillFilterList to leave the pool branch
        // out.
        if (EmptyUtil.isEmpty(poolIds)) {
            return null;
        }
        QFilter qFilterBillPool = new QFilter("billpool", "in", poolIds);
         // Show-group orgs also see pool bills whose lock status is 0 or empty. In both modes a
         // bill with lock status 1 counts only when poollockorg is one of orgIds, so bills locked
         // by other orgs stay out.
         if (isShowUnLockBill){
             qFilterBillPool.and(new QFilter("poollockstatus", "=", "0").or(QFilter.isNull("poollockstatus"))
                     .or(new QFilter("poollockstatus", "=", "1").and(new QFilter("poollockorg", "in", orgIds))));//可能被其他组织锁定了
         }else {
             qFilterBillPool.and(new QFilter("poollockstatus", "=", "1").and(new QFilter("poollockorg", "in", orgIds)));
         }
        // The bill conditions match the direct branch, but there is no company condition and the
        // source rule only excludes cas. So pool bills owned by other companies, or from sources
        // missing from the direct whitelist, can pass.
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
     * @return 组织id和票据的对应关系
     */
    public Map<Long, Set<DraftBillCoreData>> getDraftBills(List<QFilter> filters) {
        // Loads DynamicObjects so that company and currency can be read as references and
        // draftbilltype.settlementtypebd as a collection.
        DynamicObject[] billList = BusinessDataServiceHelper.load("cdm_receivablebill",
                "id, draftbillexpiredate, accepterbankno, accepterbank.name, company, amount, "
                        + "currency, isendorsepay, locksourcebillid, draftbilltype.settlementtypebd,source,availableamount",
                filters.toArray(new QFilter[0]));
        Map<Long, Set<DraftBillCoreData>> draftBillCoreDataMap = new HashMap<>(16);
        for(DynamicObject bill : billList){
            // Rows are grouped by the bill's own company. For pool-branch bills this company need
            // not be one of the requested orgs.
            Long orgId = bill.getDynamicObject("company").getLong("id");

            // Gets or creates the set for this company, so each company key appears once in the
            // result.
            Set<DraftBillCoreData> draftBillCoreDataSet = draftBillCoreDataMap.get(orgId);
            if (draftBillCoreDataSet == null) {
                draftBillCoreDataSet = new HashSet<>(16);
                draftBillCoreDataMap.put(orgId, draftBillCoreDataSet);
            }
            DraftBillCoreData data = new DraftBillCoreData();
            data.setId(bill.getLong("id"));
            data.setAmt(bill.getBigDecimal("amount"));
            data.setAvaliableAmount(bill.getBigDecimal("availableamount"));
            data.setDate(bill.getDate("draftbillexpiredate"));
            data.setBankCode(bill.getString("accepterbankno"));
            data.setBankName(bill.getString("accepterbank.name"));
            // A bill without a currency reference gets a null currency id instead of failing.
            Long currencyId = Optional.ofNullable(bill.getDynamicObject("currency")).map(dynObj -> Long.valueOf(dynObj.getPkValue().toString())).orElseGet(() -> null);
            data.setCurrencyId(currencyId);
            data.setLockSourceId(bill.getLong("locksourcebillid"));
            // isendorsepay becomes the locked flag, so bills the filter let through because a
            // psd_schedulebill locked them are marked locked.
            data.setLocked(bill.getBoolean("isendorsepay"));

            // 获取汇票关联结算方式 ，见表单： 汇票类型
            DynamicObjectCollection linkSettypeObjs = bill
                    .getDynamicObjectCollection("draftbilltype.settlementtypebd");

            // Null entries are skipped and each entry's fbasedataid.id becomes a settle-type id;
            // the Set drops repeated ids.
            Set<Long> linkIds = linkSettypeObjs.stream().filter(Objects::nonNull)
                    .map(settype -> settype.getLong("fbasedataid.id")).collect(Collectors.toSet());
            data.setSettleTypeIdLst(linkIds);
            data.setSourceSys(bill.getString("source"));

            draftBillCoreDataSet.add(data);
        }


        return draftBillCoreDataMap;
    }

    /**
     * Separate array elements are combined with AND by the load. Unlike the receivable side there
     * is no istransfer, source or pool condition.
     */
    private List<QFilter> getPayBillFilterList(Set<Long> orgIds, List<Object> billTypeIdList) {
        return Arrays.asList(
                new QFilter("drawercompany", "in", orgIds),
                new QFilter("rptype", "=", "paybill"),
                new QFilter("draftbilltype", "in", billTypeIdList),
                new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                new QFilter("isendorsepay", "=", "0").or(
                        new QFilter("locksourcebilltype", "=", "psd_schedulebill")),
                new QFilter("draftbillstatus", "=", "registered")
        );
    }


    /**
     * 根据汇票过滤条件获取信息(付款单中)
     *
     * @param filters 过滤条件
     * @return 组织id和票据的对应关系
     */
    private Map<Long, Set<DraftBillCoreData>> getDraftPayBills(List<QFilter> filters) {
        // Reads draweraccount and receivername, which the receivable mapping lacks, but not the
        // expiry date or acceptor bank, so those stay unset on payable items.
        DynamicObject[] billList = BusinessDataServiceHelper.load("cdm_payablebill"
                , "id, draweraccount, company, amount, currency, receivername, isendorsepay ,locksourcebillid, "
                        + "draftbilltype.settlementtypebd,source,availableamount", filters.toArray(new QFilter[0]));
        Map<Long, Set<DraftBillCoreData>> result = new HashMap<>(16);
        for(DynamicObject bill : billList){
            // Groups by the bill's company even though the filter matched on drawercompany.
            Long orgId = bill.getDynamicObject("company").getLong("id");
            Set<DraftBillCoreData> dataSet = result.get(orgId);
            if(dataSet == null){
                dataSet = new HashSet<>(16);
                result.put(orgId, dataSet);
            }

            DraftBillCoreData data = new DraftBillCoreData();
            data.setId(bill.getLong("id"));
            // Drawer account id, or null when the bill has no drawer account.
            Long drawerAccId = Optional.ofNullable(bill.getDynamicObject("draweraccount"))
                    .map(dynObj -> Long.valueOf(dynObj.getPkValue().toString())).orElseGet(() -> null);
            data.setAccountId(drawerAccId);

            data.setAmt(bill.getBigDecimal("amount"));
            data.setAvaliableAmount(bill.getBigDecimal("availableamount"));
            Long currencyId = Optional.ofNullable(bill.getDynamicObject("currency")).map(dynObj -> Long.valueOf(dynObj.getPkValue().toString())).orElseGet(() -> null);
            data.setCurrencyId(currencyId);
            // The receiver name is stored trimmed.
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

            dataSet.add(data);


        }
        return result;
    }
}
