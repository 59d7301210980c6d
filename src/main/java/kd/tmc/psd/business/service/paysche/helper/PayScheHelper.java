/*
 * Static helpers for the payment schedule bill (psd_schedulebill). They build the ORM filters that
 * decide which receivable or payable drafts a user may pick, split a schedule's cash and draft
 * amounts into a pay-info bean, build draft lock and release messages, and choose default pay
 * accounts. Several filter builders read the reSelectDraft app parameter and the page-scoped
 * DraftBillLockCache, so draft selection and page locking use the same state. Lock, release and
 * receive-bill changes are serialized to JSON and sent to remote services through
 * DispatchServiceHelper, while reads go through the Tmc, Business and Query service helpers. Two
 * extension points, IAssemblySecondaryDevFields and ICheckDefaultAccount, let plugins add fields
 * to the pay bean and veto default account candidates.
 */
package kd.tmc.psd.business.service.paysche.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.tmc.psd.extpoint.ICheckDefaultAccount;
import kd.sdk.tmc.psd.extpoint.param.PayScheduleInfo;
import kd.sdk.tmc.psd.extpoint.param.PaySchedulePropVal;
import kd.sdk.tmc.psd.extpoint.task.IAssemblySecondaryDevFields;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.autosche.bill.DraftBillLockCache;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockInfo;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockSubInfo;
import kd.tmc.psd.business.service.paysche.data.DraftLockInfo;
import kd.tmc.psd.business.service.paysche.data.LockResult;
import kd.tmc.psd.business.service.paysche.data.LogBizStatusEnum;
import kd.tmc.psd.business.service.paysche.data.LogOperateTypeEnum;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;
import kd.tmc.psd.business.service.paysche.rpc.bean.ChargeBackInfo;
import kd.tmc.psd.business.service.paysche.rpc.bean.PaySchePayInfo;
import kd.tmc.psd.business.service.paysche.service.DraftLockServiceHelper;
import kd.tmc.psd.business.service.paysche.sumsche.data.PrimeRuleVal;
import kd.tmc.psd.common.enums.BillTypeEnum;
import kd.tmc.psd.common.enums.PsdEffectEleEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;
import kd.tmc.psd.common.helper.PsdParameterHelper;

/**
 * Holds no instance state: every member is static, and the only shared values are the logger and
 * the constants below.
 */
public class PayScheHelper { 

    private static Log logger = LogFactory.getLog(PayScheHelper.class);

    /**
     * Fields loaded from lc_arrival by updateLcOperateType. They are the header id, arrival number
     * and lock amount, plus the entrys rows with their pay bill id, pay bill number and operate
     * type; operate type is the only entry field that method writes back.
     */
    private static final String SELECT_FIELDS = "id, arrivalno, lockamount,entrys,entrys.payid,entrys.payno,entrys.operatetype";
    // 申请类型 （收款银行信息设置）编号在此范围内的，则需要按照收款银行名称筛选票据
    // 注：这里需要按页面实际收款银行信息设置中的申请类型配置来设置
    private static final int TYPE_NAME_RANGE_MIN = 313;
    /**
     * Inclusive upper bound used together with the minimum by isTypeNameRange, so a type_code of
     * exactly 313 or exactly 402 is inside the range and 403 is not.
     */
    private static final int TYPE_NAME_RANGE_MAX = 402;

    /**
     * 获取可选应收票据的过滤条件（按公司）
     */
    @Deprecated
    public static QFilter getChooseDraftQFilter(Long scheId, Object companyId, DynamicObject draftSettleTypes, DynamicObject currencyDObj, List<Long> limitbankIds, List<Long> draftIdList, IDataModel dataModel, BigDecimal choosebalanceAmt, Boolean isBillDibs) {

        // 公司=当前公司
        QFilter allFilter = new QFilter("company", "=", companyId)
                // 来源为收款
                .and(new QFilter("istransfer", "=", "1"))
                // 票据状态为已确认
                .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        // 未被背书支付锁定，或被当前排款单锁定
        allFilter = allFilter.and(new QFilter("isendorsepay", "=", "0").or(new QFilter("isendorsepay", "=", "1").and(new QFilter("locksourcebilltype", "=", "psd_schedulebill")).and(new QFilter("locksourcebillid", "=", String.valueOf(scheId)))));
        // 币种一致
        allFilter = allFilter.and(new QFilter("currency", "=", currencyDObj.getPkValue()));
        // 非锁定票据时，不可拆分的票据可用金额不超过可选余额
        if (!isBillDibs) {
            // Splittable drafts (issplit 1) qualify with any positive available amount, while
            // non-splittable ones (issplit 0) must fit entirely within the remaining choose
            // balance. With choosebalanceAmt 1000, a non-splittable draft with 1200 available is
            // dropped, but a splittable one with 1200 stays.
            QFilter q1 = new QFilter("availableamount", ">", BigDecimal.ZERO).and("issplit", "=", "1");
            QFilter q2 = new QFilter("availableamount", "<=", choosebalanceAmt).and("availableamount", ">", BigDecimal.ZERO).and("issplit", "=", "0");
            allFilter = allFilter.and(q1.or(q2));
        } else {
            // When the schedule locks drafts (isBillDibs true), the balance limit is skipped and
            // any draft with a positive available amount qualifies, whether it is splittable or
            // not.
            allFilter = allFilter.and(new QFilter("availableamount", ">", BigDecimal.ZERO));
        }

        // Only receivable drafts (rptype receivebill) are offered here; the payable variant
        // further down filters on paybill instead.
        allFilter = allFilter.and(new QFilter("rptype", "=", "receivebill"));
        // 汇票结算方式有值时，其对应的票据业务类型要为当前所选结算方式
        if (EmptyUtil.isNoEmpty(draftSettleTypes)) {
            String settlementtype = draftSettleTypes.getString("settlementtype");
            // The settlement type id is taken from the primary key when it is set, parsed through
            // its string form, and otherwise from the id property. Both the id and the
            // settlementtype code go to getBillTypeIdList, which tries the id first.
            Long linkSettlementTypeId = Optional.ofNullable(draftSettleTypes.getPkValue()).map(o -> Long.valueOf(o.toString())).orElseGet(() -> draftSettleTypes.getLong("id"));
            List<Object> billTypeIdList = getBillTypeIdList(settlementtype, linkSettlementTypeId);
            allFilter.and(new QFilter("draftbilltype", "in", billTypeIdList));
        }

        // Bank restrictions apply only when bank setting ids are given. Each loaded
        // bd_bankcgsetting row adds one prefix LIKE condition, on either the acceptor bank name or
        // the acceptor bank number, and all of them are OR-ed, so a draft accepted by any listed
        // bank matches.
        if (EmptyUtil.isNoEmpty(limitbankIds) && limitbankIds.size() > 0) {
            //  存储到指定银行帐号
            DynamicObject[] bankcgSetting = TmcDataServiceHelper.load(limitbankIds.toArray(), EntityMetadataCache.getDataEntityType("bd_bankcgsetting"));
            //银行行号
            QFilter accBankNo = null;
            //银行行名
            QFilter accBankName = null;
            for (DynamicObject bankObj : bankcgSetting) {
                String typeCode = bankObj.getString("type_code");
                // A numeric type_code inside TYPE_NAME_RANGE_MIN..TYPE_NAME_RANGE_MAX matches by
                // the row's name as a prefix of accepterbankname. Any other code, including a
                // non-numeric one, is used itself as a prefix of accepterbankno. For example, code
                // 313 with a non-empty name adds accepterbankname like name%, while code 102 adds
                // accepterbankno like 102%.
                if (isTypeNameRange(typeCode)) {
                    String bankName = bankObj.getString("name");
                    if (StringUtils.isNotEmpty(bankName)) {
                        QFilter nameFilter = new QFilter("accepterbankname", "like", bankName + "%");
                        accBankName = (accBankName == null ? nameFilter : accBankName.or(nameFilter));
                    }
                } else {
                    if (StringUtils.isNotEmpty(typeCode)) {
                        QFilter codeFilter = new QFilter("accepterbankno", "like", typeCode + "%");
                        accBankNo = (accBankNo == null ? codeFilter : accBankNo.or(codeFilter));
                    }
                }
            }

            // The name group and the number group are joined with OR, so a draft needs to satisfy
            // only one of them. If every row had an empty name or code, no bank condition is added
            // and the bank limit has no effect.
            QFilter acceptBankFilter = null;
            if (accBankNo != null && accBankName != null) {
                acceptBankFilter = accBankNo.or(accBankName);
            } else if (accBankNo != null) {
                acceptBankFilter = accBankNo;
            } else if (accBankName != null) {
                acceptBankFilter = accBankName;
            }
            if (acceptBankFilter != null) {
                allFilter.and(acceptBankFilter);
            }
        }

        // 公共筛选条件
        // draftbillstatus = registered
        allFilter.and(new QFilter("draftbillstatus", "=", "registered"));

        // 已选择的汇票不再显示
        getSelectedDraftFilter(dataModel, draftIdList, allFilter);

        // 票据池中的汇票不筛选
        QFilter nullFilter = QFilter.isNull("billpool");
        // A draft qualifies here when billpool is 0 or null, that is, when it references no bill
        // pool.
        allFilter.and(new QFilter("billpool", "=", 0).or(nullFilter));

        return allFilter;
    }

    /**
     * 处理排款排票后的排款单状态
     *
     * @param payScheBill
     * @param checkAmt
     * @param checkDraftAmt
     */
    public static void scheBillTransAuditProcess(DynamicObject payScheBill, BigDecimal checkAmt, BigDecimal checkDraftAmt) {

        // 排款金额和排票金额均为0时不拆单，将未处理的排款单进行释放同时操作标识一起释放
        if (checkDraftAmt.compareTo(BigDecimal.ZERO) == 0 && checkAmt.compareTo(BigDecimal.ZERO) == 0) {
            // Both totals are tested with compareTo, so 0 and 0.00 both count as zero. The bill
            // goes back to NOSCHEDULE and its schedule deal id, edit number and summary id are
            // cleared; the amount fields are left as they were.
            logger.info("排款金额与排票金额均为0的时候，开始将未处理的单据进行释放");
            payScheBill.set("schedulstatus", ScheStatusEnum.NOSCHEDULE.getValue());
            payScheBill.set("schedealid", null);
            payScheBill.set("scheduleeditnum", null);
            payScheBill.set("summaryid", null);
            return;
        }
        // If either amount is non-zero, the bill becomes YETSCHEDULE. For checkAmt 300 and
        // checkDraftAmt 200, nopayamt and checkamt become 300, draftnopayamt and checkdraftamt
        // become 200, and checktotalamt becomes 500.
        payScheBill.set("schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue());
        payScheBill.set("nopayamt", checkAmt);
        payScheBill.set("draftnopayamt", checkDraftAmt);
        payScheBill.set("checktotalamt", checkAmt.add(checkDraftAmt));
        payScheBill.set("checkamt", checkAmt);
        payScheBill.set("checkdraftamt", checkDraftAmt);
    }

    /**
     * 获取可选应收票据的过滤条件
     */
    public static QFilter getChooseDraftQFilter(Long scheId, DynamicObject draftSettleTypes, DynamicObject currencyDObj, List<Long> limitbankIds, List<Long> draftIdList, IDataModel dataModel, BigDecimal choosebalanceAmt, Boolean isBillDibs) {

        // Builds the same conditions as the deprecated overload, in the same order, except that no
        // company condition is added, so drafts of every company pass this filter.
        QFilter allFilter = new QFilter("istransfer", "=", "1")
                .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        // A draft is selectable when it is not locked for endorsement payment, or when its lock
        // belongs to this same schedule bill. The lock source id is compared as text, so scheId is
        // converted with String.valueOf; a null scheId becomes the text null.
        allFilter = allFilter.and(new QFilter("isendorsepay", "=", "0")
                .or(new QFilter("isendorsepay", "=", "1").and(new QFilter("locksourcebilltype", "=", "psd_schedulebill"))
                        .and(new QFilter("locksourcebillid", "=", String.valueOf(scheId)))));
        allFilter = allFilter.and(new QFilter("currency", "=", currencyDObj.getPkValue()));
        if (!isBillDibs) {
            QFilter q1 = new QFilter("availableamount", ">", BigDecimal.ZERO).and("issplit", "=", "1");
            QFilter q2 = new QFilter("availableamount", "<=", choosebalanceAmt)
                    .and("availableamount", ">", BigDecimal.ZERO).and("issplit", "=", "0");
            allFilter = allFilter.and(q1.or(q2));
        } else {
            allFilter = allFilter.and(new QFilter("availableamount", ">", BigDecimal.ZERO));
        }
        allFilter = allFilter.and(new QFilter("rptype", "=", "receivebill"));

        // 汇票结算方式有值时，其对应的票据业务类型要为当前所选结算方式
        if (EmptyUtil.isNoEmpty(draftSettleTypes)) {
            String settlementtype = draftSettleTypes.getString("settlementtype");
            Long linkSettlementTypeId = Optional.ofNullable(draftSettleTypes.getPkValue()).map(o -> Long.valueOf(o.toString())).orElseGet(() -> draftSettleTypes.getLong("id"));
            List<Object> billTypeIdList = getBillTypeIdList(settlementtype, linkSettlementTypeId);
            allFilter.and(new QFilter("draftbilltype", "in", billTypeIdList));
        }

        if (EmptyUtil.isNoEmpty(limitbankIds) && limitbankIds.size() > 0) {
            //  存储到指定银行帐号
            DynamicObject[] bankcgSetting = TmcDataServiceHelper.load(limitbankIds.toArray(),
                    EntityMetadataCache.getDataEntityType("bd_bankcgsetting"));
            //银行行号
            QFilter accBankNo = null;
            //银行行名
            QFilter accBankName = null;
            for (DynamicObject bankObj : bankcgSetting) {
                String typeCode = bankObj.getString("type_code");
                if (isTypeNameRange(typeCode)) {
                    String bankName = bankObj.getString("name");
                    if (StringUtils.isNotEmpty(bankName)) {
                        QFilter nameFilter = new QFilter("accepterbankname", "like", bankName + "%");
                        accBankName = (accBankName == null ? nameFilter : accBankName.or(nameFilter));
                    }
                } else {
                    if (StringUtils.isNotEmpty(typeCode)) {
                        QFilter codeFilter = new QFilter("accepterbankno", "like", typeCode + "%");
                        accBankNo = (accBankNo == null ? codeFilter : accBankNo.or(codeFilter));
                    }
                }
            }
            QFilter acceptBankFilter = null;
            if (accBankNo != null && accBankName != null) {
                acceptBankFilter = accBankNo.or(accBankName);
            } else if (accBankNo != null) {
                acceptBankFilter = accBankNo;
            } else if (accBankName != null) {
                acceptBankFilter = accBankName;
            }
            if (acceptBankFilter != null) {
                allFilter.and(acceptBankFilter);
            }
        }

        // Only drafts in registered status are offered. allFilter is then passed to
        // getSelectedDraftFilter, which adds an id not in condition for drafts already picked on
        // the form's entry rows.
        allFilter.and(new QFilter("draftbillstatus", "=", "registered"));
        // 已选择的汇票不再显示
        getSelectedDraftFilter(dataModel, draftIdList, allFilter);
        // 票据池中的汇票不筛选
        QFilter nullFilter = QFilter.isNull("billpool");
        allFilter.and(new QFilter("billpool", "=", 0).or(nullFilter));
        return allFilter;
    }

    /**
     * 排款排票选择应付票据的过滤条件
     */
    public static QFilter getChoosePayDraftQFilter(Long scheId, Object companyId, DynamicObject draftSettleTypes, DynamicObject currencyDObj, String payeeName, List<Long> draftIdList, String pageId, BigDecimal limitChooseDraftAmt, Boolean isBillDibs) {

        // Payable drafts are matched on drawercompany instead of company, and on the same
        // endorsement-lock and currency rules as the receivable filter.
        QFilter allFilter = new QFilter("drawercompany", "=", companyId)
                .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        allFilter = allFilter.and(new QFilter("isendorsepay", "=", "0")
                        .or(new QFilter("isendorsepay", "=", "1").and(new QFilter("locksourcebilltype", "=", "psd_schedulebill")).and(new QFilter("locksourcebillid", "=", String.valueOf(scheId)))));
        allFilter = allFilter.and(new QFilter("currency", "=", currencyDObj.getPkValue()));
        // Without draft locking, a draft is offered only when its whole available amount is at
        // most limitChooseDraftAmt. There is no split case and no lower bound here, so a zero
        // amount also passes. With draft locking, the amount is not restricted.
        if (!isBillDibs) {
            allFilter = allFilter.and(new QFilter("availableamount", "<=", limitChooseDraftAmt));
        }
        allFilter = allFilter.and(new QFilter("rptype", "=", "paybill"));

        // 汇票结算方式有值时，其对应的票据业务类型要为当前所选结算方式
        if (EmptyUtil.isNoEmpty(draftSettleTypes)) {
            String settlementtype = draftSettleTypes.getString("settlementtype");
            Long linkSettlementTypeId = Optional.ofNullable(draftSettleTypes.getPkValue()).map(o -> Long.valueOf(o.toString())).orElseGet(() -> draftSettleTypes.getLong("id"));
            List<Object> billTypeIdList = getBillTypeIdList(settlementtype, linkSettlementTypeId);
            allFilter.and(new QFilter("draftbilltype", "in", billTypeIdList));
        }
        allFilter.and(new QFilter("draftbillstatus", "=", "registered"));


        // 当前选择的收款单位不为空，则票据收款单位名称等于当前选择的收款单位
        if (EmptyUtil.isNoEmpty(payeeName)) {
            // receivername must equal payeeName exactly; a null or empty payee name adds no
            // condition.
            allFilter.and(new QFilter("receivername", "=", payeeName));
        }
        // 排除当前页面已锁定的票据，传入的已选票据除外
        Set<Long> lockedBillIdSet = new DraftBillLockCache(pageId).getLockedBillIdSet();
        // Drafts that DraftBillLockCache records as locked under this page id are excluded. The
        // exclusion is skipped when that set is empty or when the reSelectDraft app parameter
        // parses as true.
        if (!lockedBillIdSet.isEmpty() && !Boolean.parseBoolean(PsdParameterHelper.getAppCustomParameter("reSelectDraft"))) {
            // Every id in draftIdList is removed from the locked set before the not in condition
            // is built, so drafts the caller already holds stay selectable. For locked {5,6,7} and
            // draftIdList [6], the filter excludes 5 and 7.
            if (EmptyUtil.isNoEmpty(draftIdList) && draftIdList.size() > 0) {
                List<Long> excludeIdList = new ArrayList<>();
                for (Long draftId : draftIdList) {
                    if (draftIdList.contains(draftId)) {
                        excludeIdList.add(draftId);
                    }
                }
                if (excludeIdList.size() > 0) {
                    lockedBillIdSet.removeAll(excludeIdList);
                }
            }
            allFilter.and(new QFilter("id", "not in", lockedBillIdSet));
        }

        // Drafts whose source is cas are left out.
        allFilter.and(new QFilter("source", "!=", "cas"));

        //排除已关联已付款付款单的票据
        logger.info("select draft");
        // The filter built so far is run once against cdm_payablebill to get candidate ids. Then
        // cas_paybill rows in billstatus D that reference any candidate through draftbill are
        // looked up, and those drafts get an id not in condition. Each call therefore performs two
        // database queries, and the first of them runs without the eassrcid condition added below.
        DynamicObjectCollection payDraftColl = QueryServiceHelper.query("cdm_payablebill", "id", new QFilter[]{allFilter});
        Set<Long> selectDraftIdSet = payDraftColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        DynamicObjectCollection paybills = QueryServiceHelper.query("cas_paybill", "id,draftbill.fbasedataid", new QFilter[]{
                new QFilter("billstatus", "=", "D"),
                new QFilter("draftbill.fbasedataid", "in", selectDraftIdSet)

        });
        if (EmptyUtil.isNoEmpty(paybills)) {
            Set<Object> draftBillIds = paybills.stream().map(o -> o.get("draftbill.fbasedataid")).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(draftBillIds)) {
                allFilter.and(new QFilter("id", "not in", draftBillIds));
            }
        }
        // The last condition keeps only drafts whose eassrcid is a single space character.
        allFilter.and(new QFilter("eassrcid", "=", " "));
        return allFilter;
    }

    /**
     * 票据获取 根据票据ID集合获取总额
     * @param draftnoIds
     * @return
     */
    @Deprecated
    public static BigDecimal getDraftsAmts(List<Long> draftnoIds) {

        // Loads the drafts through cdm_draftbillf7 and sums their availableamount; when nothing is
        // loaded, the result is zero.
        DynamicObject[] drafts = TmcDataServiceHelper.load(draftnoIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
        BigDecimal totalAmts = BigDecimal.ZERO;
        if (EmptyUtil.isNoEmpty(drafts) && drafts.length > 0) {
            for (DynamicObject draft : drafts) {
                totalAmts = totalAmts.add(draft.getBigDecimal("availableamount"));
            }
        }
        return totalAmts;
    }

    // 获取排款单的项目分类或供应商分组基础资料
    public static List<PrimeRuleVal> getProjectOrSupplierSort(String effectEle) {
        // Supplier groups are the default entity; only when effectEle equals the PROJECTSORT value
        // is the project kind entity read instead.
        String entityName = "bd_suppliergroup";
        if (PsdEffectEleEnum.PROJECTSORT.getValue().equals(effectEle)) {
            entityName = "bd_projectkind";
        }
        // 获取传入的分类数据
        DynamicObject[] sortDObj = TmcDataServiceHelper.load(entityName, "id,name", new QFilter[]{});
        // The empty filter array loads every row of the chosen entity. Each row becomes a
        // PrimeRuleVal of its name and its id as text. When nothing is found, the method returns
        // null rather than an empty list, so callers must check for null.
        if (EmptyUtil.isNoEmpty(sortDObj) && sortDObj.length > 0) {
            return Arrays.stream(sortDObj).map(v -> new PrimeRuleVal(v.getString("name"), String.valueOf(v.getLong("id")))).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * 基于动态实体基表DynamicObject创建对应的Bean对象
     *
     * @param obj
     * @return
     */
    @Deprecated
    public static PaySchePayInfo beanFromDynamicObject(DynamicObject obj) {

        PaySchePayInfo info = new PaySchePayInfo();

        DynamicObject applyCurrency = obj.getDynamicObject("currency");
        BigDecimal applyAmt = obj.getBigDecimal("applyamt");
        BigDecimal billAmt = obj.getBigDecimal("draftamt");
        BigDecimal scheAmt = obj.getBigDecimal("amount");
        BigDecimal balance = obj.getBigDecimal("balanceamt");
        BigDecimal exchangeRate = obj.getBigDecimal("exchangerate");
        // percentScale is the number of decimal places kept for each part's ratio to the total, so
        // rounding to the currency's amtprecision happens only on the final amounts.
        int percentScale = 23;
        int scale = applyCurrency.getInt("amtprecision");
        //处理若等待金额为0 则等待金额=申请金额
        BigDecimal waitPayAmt = obj.getBigDecimal("waitpayamt");
        // A waitpayamt of zero is replaced by applyamt when applyamt is non-zero, so a bill with
        // waitpayamt 0 and applyamt 500 is split against 500.
        if (BigDecimal.ZERO.compareTo(waitPayAmt) == 0 && BigDecimal.ZERO.compareTo(applyAmt) != 0) {
            waitPayAmt = applyAmt;
        }

        // A balanceamt of zero marks a fully scheduled bill. An exchange rate equal to one by
        // compareTo (1 or 1.0000) means no conversion, and then scheAmt and billAmt pass through
        // unchanged.
        boolean isFullSche = BigDecimal.ZERO.compareTo(balance) == 0; //全额排款
        boolean isOneRate = BigDecimal.ONE.compareTo(exchangeRate) == 0;     //本位币

        if (!isOneRate) {
            // With conversion, the scheduled cash amount and the draft amount are rescaled into
            // waitPayAmt by their share of the total, where the total is cash plus drafts plus the
            // unscheduled balance.
            BigDecimal totalAmt = scheAmt.add(billAmt).add(balance);
            if (isFullSche) {
                // In the full case, a single non-zero part takes the whole waitPayAmt, and both
                // parts being zero throws the KDBizException that asks for scheduling first. With
                // both parts non-zero, cash gets its rounded share and drafts get the rest, so the
                // two always add up to waitPayAmt. For example, cash 60, drafts 40, balance 0,
                // waitPayAmt 200 and scale 2 give ratio 0.6, cash 120.00 and drafts 80.00.
                if (BigDecimal.ZERO.compareTo(scheAmt) != 0 && BigDecimal.ZERO.compareTo(billAmt) == 0) {
                    scheAmt = waitPayAmt;
                    billAmt = BigDecimal.ZERO;
                } else if (BigDecimal.ZERO.compareTo(billAmt) != 0 && BigDecimal.ZERO.compareTo(scheAmt) == 0) {
                    scheAmt = BigDecimal.ZERO;
                    billAmt = waitPayAmt;
                } else if (BigDecimal.ZERO.compareTo(scheAmt) == 0 || BigDecimal.ZERO.compareTo(billAmt) == 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请先完成排程，再进行付款。", "PayScheHelper_0", "tmc-psd-business", new Object[0]), obj.getString("billno")));
                } else {
                    BigDecimal scheAmtScale = scheAmt.divide(totalAmt, percentScale, RoundingMode.HALF_UP);
                    scheAmt = scheAmtScale.multiply(waitPayAmt).setScale(scale, RoundingMode.HALF_UP);
                    billAmt = waitPayAmt.subtract(scheAmt);
                }
            } else {
                // 部分排款
                if (BigDecimal.ZERO.compareTo(scheAmt) != 0 && BigDecimal.ZERO.compareTo(billAmt) == 0) {
                    // 只有入账金额
                    BigDecimal scheAmtScale = scheAmt.divide(totalAmt, percentScale, RoundingMode.HALF_UP);
                    // In the partial case the balance stays in the total, so each part shrinks.
                    // Cash 60, drafts 0, balance 40, waitPayAmt 200 and scale 2 give ratio 0.6 and
                    // cash 120.00, leaving 80 unassigned.
                    scheAmt = waitPayAmt.multiply(scheAmtScale).setScale(scale, RoundingMode.HALF_UP);
                    billAmt = BigDecimal.ZERO;
                } else if (BigDecimal.ZERO.compareTo(billAmt) != 0 && BigDecimal.ZERO.compareTo(scheAmt) == 0) {
                    // 只有票据金额
                    scheAmt = BigDecimal.ZERO;
                    BigDecimal billAmtScale = billAmt.divide(totalAmt, percentScale, RoundingMode.HALF_UP);
                    billAmt = waitPayAmt.multiply(billAmtScale).setScale(scale, RoundingMode.HALF_UP);
                } else if (BigDecimal.ZERO.compareTo(scheAmt) == 0 || BigDecimal.ZERO.compareTo(billAmt) == 0) {
                    // This branch is reached only when both parts are zero.
                    throw new KDBizException(String.format(ResManager.loadKDString("请先完成排程，再进行付款。", "PayScheHelper_0", "tmc-psd-business", new Object[0]), obj.getString("billno")));
                } else {
                    // （billAmt + scheAmt） < waitPayAmt
                    BigDecimal scheAmtScale = scheAmt.divide(totalAmt, percentScale, RoundingMode.HALF_UP);
                    BigDecimal billAmtScale = billAmt.divide(totalAmt, percentScale, RoundingMode.HALF_UP);
                    // With both parts non-zero, each share is rounded to the currency scale. Cash
                    // 30, drafts 20, balance 50 and waitPayAmt 300 give ratios 0.3 and 0.2, so cash
                    // becomes 90.00 and drafts 60.00.
                    scheAmt = scheAmtScale.multiply(waitPayAmt).setScale(scale, RoundingMode.HALF_UP);
                    billAmt = billAmtScale.multiply(waitPayAmt).setScale(scale, RoundingMode.HALF_UP);

                    //处理四舍五入精度导致金额大于换算金额
                    BigDecimal totalScheAmt = scheAmt.add(billAmt);
                    // Both parts are rounded HALF_UP to the currency scale, so their sum can slightly
                    // exceed waitPayAmt. The excess is taken from the draft part if that part is
                    // larger than the excess, otherwise from the cash part. If neither part is
                    // larger, a KDBizException about currency precision is thrown with the bill
                    // number.
                    if (totalScheAmt.abs().compareTo(waitPayAmt.abs()) > 0) {
                        BigDecimal diff = totalScheAmt.subtract(waitPayAmt);
                        if (billAmt.abs().compareTo(diff.abs()) > 0) {
                            billAmt = billAmt.subtract(diff);
                        } else if (scheAmt.abs().compareTo(diff.abs()) > 0) {
                            scheAmt = scheAmt.subtract(diff);
                        } else {
                            throw new KDBizException(String.format(ResManager.loadKDString("%s：异币种精度换算异常。请重新设置排款排票金额。", "PayScheHelper_1", "tmc-psd-business", new Object[0]), obj.getString("billno")));
                        }
                    }
                }
            }
        }
        // From here on, fields are copied straight from the schedule bill; base data references
        // are stored by id only and are skipped when null.
        info.setScheAmt(scheAmt);
        info.setDraftBillAmt(billAmt);

        info.setScheId(obj.getLong("id"));
        info.setExpectDate(obj.getDate("expectdate"));
        info.setExpectPayDate(obj.getDate("expectpaydate"));
        info.setBatchPayId(obj.getString("batchpayid"));

        DynamicObject paycurrency = obj.getDynamicObject("paycurrency");
        if (null != paycurrency) {
            info.setCurrencyId(paycurrency.getLong("id"));
        }
        info.setApplyCurrencyId(applyCurrency.getLong("id"));
        DynamicObject fundflowitem = obj.getDynamicObject("fundflowitem");
        if (null != fundflowitem) {
            info.setFundUsageId(fundflowitem.getLong("id"));
        }
        DynamicObject settleType = obj.getDynamicObject("settletype");
        if (null != settleType) {
            info.setSettleTypeId(settleType.getLong("id"));
            info.setBusinessType(obj.getString("businesstype"));
        }
        // acctbanktype tells which entity acctbank refers to. For bd_accountbanks, the id becomes
        // the bank account together with the institution code and name; any other type is stored
        // as a cash account id. acctbanktype is compared with equals, so it must be non-null
        // whenever acctbank is set.
        DynamicObject acctBank = obj.getDynamicObject("acctbank");
        String acctBankType = obj.getString("acctbanktype");
        if (null != acctBank) {
            if (acctBankType.equals("bd_accountbanks")) {
                info.setAcctBankId(acctBank.getLong("id"));
                info.setInstitutionCode(obj.getString("institutioncode"));
                info.setInstitutionName(obj.getString("institutionname"));
            } else {
                info.setCashAcctId(acctBank.getLong("id"));
            }
        }

        DynamicObject draftAcctBank = obj.getDynamicObject("draftpayacct");
        if (EmptyUtil.isNoEmpty(draftAcctBank)) {
            info.setDraftPayAcctId(draftAcctBank.getLong("id"));
        }

        DynamicObject paymentTypeObj = obj.getDynamicObject("paymenttype");
        if (null != paymentTypeObj) {
            info.setPaymentType(paymentTypeObj.getLong("id"));
        }
        info.setSourceBillId(obj.getLong("sourcebillid"));
        info.setSourceBillType(obj.getString("sourcebilltype"));
        info.setSourceEntryId(obj.getString("sourcebillentryid"));
        info.setPayChannel(obj.getString("paymentchannel"));
        info.setDraftPayMethod(obj.getString("draftpaymethod"));
        DynamicObject draftSettleType = obj.getDynamicObject("draftsettletype");
        if (null != draftSettleType) {
            info.setDraftSettleTypeId(draftSettleType.getLong("id"));
            info.setDraftSettleType(draftSettleType.getString("settlementtype"));
        }
        info.setDraftpaychannel(obj.getString("draftpaychannel"));
        // Draft ids come from the fbasedataid of each draftno row; an empty collection leaves the
        // draft id list unset.
        DynamicObjectCollection draftBills = obj.getDynamicObjectCollection("draftno");
        if (!draftBills.isEmpty()) {
            List<Long> drafts = draftBills.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            info.setDraftBillIds(drafts);
        }
        info.setApplyAmt(applyAmt);
        info.setScheBalance(balance);
        info.setScheStatus(obj.getString("schedulstatus"));
        DynamicObject crossTranType = obj.getDynamicObject("crosstrantype");
        if (null != crossTranType) {
            info.setCrossTranTypeId(crossTranType.getLong("id"));
        }
        info.setBatchSeqNo(obj.getString("batchnum"));
        // A non-empty batchnum marks the result as a merged payment.
        info.setMergeFlag(!StringUtils.isEmpty(info.getBatchSeqNo()));// 当合并序列号不空,则是合并付款单
        // 汇率（源）===》汇率（目标）
        info.setExchangerate(exchangeRate);
        info.setQuotation(obj.getString("quotation"));
        DynamicObject exratetable = obj.getDynamicObject("exratetable");
        if (null != exratetable) {
            info.setExratetableId(exratetable.getLong("id"));
        }

        // Only entry rows of type schebill contribute pay bill ids and pay entry ids. The sets
        // drop duplicates, so the resulting lists have no defined order.
        Set<Long> payIdSet = new HashSet<>();
        Set<Long> payEntryIdSet = new HashSet<>();

        DynamicObjectCollection entryList = obj.getDynamicObjectCollection("entrys");
        for (DynamicObject entry : entryList) {
            String type = entry.getString("e_billtype");
            long payId = entry.getLong("e_payid");
            long entryId = entry.getLong("e_payentryid");
            if (BillTypeEnum.SCHEBILL.getValue().equals(type)) {
                payIdSet.add(payId);
                payEntryIdSet.add(entryId);
            }
        }

        info.setPayIdList(new ArrayList<>(payIdSet));
        info.setPayEntryIdList(new ArrayList<>(payEntryIdSet));

        // transferpost is stored as text, and null becomes an empty string.
        info.setTransferpost(Optional.ofNullable(obj.get("transferpost")).map(value -> value.toString()).orElseGet(() -> ""));

        // 二开扩展支持
        PluginProxy<IAssemblySecondaryDevFields> pluginProxy = PluginProxy.create(IAssemblySecondaryDevFields.class,
                "kd.sdk.tmc.psd.extpoint.interest.IAssemblySecondaryDevFields");
        // Each IAssemblySecondaryDevFields extension is called through callReplace with the
        // schedule bill, and null results are dropped. Only the first remaining map is kept and
        // set as the secondary fields, cast unchecked to Map<String, Object>. With no extension,
        // or only null results, the field stays unset.
        List<Object> result = pluginProxy.callReplace(extPoint -> extPoint.assemblySecondaryDevFields(obj))
                .stream().filter(Objects::nonNull).collect(Collectors.toList());
        logger.info(String.format("处理结果参数：%s", result));
        if (EmptyUtil.isNoEmpty(result) && EmptyUtil.isNoEmpty(result.get(0))) {
            info.setSecondaryFields((Map<String, Object>) result.get(0));
        }

        //是否锁定票据
        info.setIsbilldibs(obj.getBoolean("isbilldibs"));
        DynamicObject receiveObject = obj.getDynamicObject("dibsbalance");
        if (EmptyUtil.isNoEmpty(receiveObject)) {
            info.setReceiveId(receiveObject.getLong("id"));
        }
        //通知单编号
        String lcArrivalNo = obj.getString("lcarrivalno");
        if (EmptyUtil.isNoEmpty(lcArrivalNo)) {
            info.setLcarrivalNo(lcArrivalNo);
        }

        // draftinfoentry rows fill two maps keyed by draft id: one for the transfer amount and one
        // for the draft log id. getDraftId reads the id whether de_draftinfo holds a loaded object
        // or a raw id. A draft that appears on two rows keeps the values of the later row.
        DynamicObjectCollection draftEntrys = obj.getDynamicObjectCollection("draftinfoentry");
        if (EmptyUtil.isNoEmpty(draftEntrys)) {
            Map<Long, BigDecimal> draftInfoMap = new HashMap<>(draftEntrys.size());
            Map<Long, Long> draftIdLogIdMap = new HashMap<>(draftEntrys.size());
            for (DynamicObject draftEntry : draftEntrys) {
                long draftId = getDraftId(draftEntry);
                Long draftLogId = draftEntry.getLong("de_draftlogid");
                BigDecimal transferAmt = draftEntry.getBigDecimal("de_transferamt");
                draftInfoMap.put(draftId, transferAmt);
                draftIdLogIdMap.put(draftId, draftLogId);
            }
            info.setDraftInfoMap(draftInfoMap);
            info.setDraftIdLogIdMap(draftIdLogIdMap);
        }

        // 主数据 收款单位对等
        info.setMasterData(obj.getBoolean("ismasterdata"));
        // Payee fields are copied last; itempayee and payeebank are base data and go through
        // getBasedataId, so a missing reference becomes null instead of failing.
        info.setPayeetype(obj.getString("payeetype"));
        info.setItempayeetype(obj.getString("itempayeetype"));
        info.setItempayee(PayScheHelper.getBasedataId(obj, "itempayee"));
        info.setPayee(obj.getLong("payee"));
        info.setPayeename(obj.getString("payeename"));
        info.setRecaccbankname(obj.getString("recaccbankname"));
        info.setPayeebanknum(obj.getString("payeebanknum"));
        info.setPayeebank(PayScheHelper.getBasedataId(obj, "payeebank"));
        info.setPayeebankname(obj.getString("payeebankname"));

        return info;
    }

    /**
     * 获取基础资料字段的值
     *
     * @param obj
     * @param propName
     * @return
     */
    public static Long getBasedataId(DynamicObject obj, String propName) {
        // Returns null both for a null object and for an unset reference; otherwise it returns the
        // id of the referenced base data.
        if (obj == null) return null;
        return Optional.ofNullable(obj.getDynamicObject(propName))
                .map(b -> b.getLong("id")).orElse(null);
    }

    /**
     * 创建ChargebackInfo
     *
     * @param obj
     * @return
     */
    public static ChargeBackInfo createChargeBackInfo(DynamicObject obj) {
        BigDecimal applyAmt = obj.getBigDecimal("applyamt");
        ChargeBackInfo info = new ChargeBackInfo();

        // Collects the same deduplicated schebill pay ids and entry ids as beanFromDynamicObject,
        // then adds the schedule id, batch pay id and apply amount; no amounts are split here.
        Set<Long> payIdSet = new HashSet<>();
        Set<Long> payEntryIdSet = new HashSet<>();

        DynamicObjectCollection entryList = obj.getDynamicObjectCollection("entrys");
        for (DynamicObject entry : entryList) {
            String type = entry.getString("e_billtype");
            long payId = entry.getLong("e_payid");
            long entryId = entry.getLong("e_payentryid");
            if (BillTypeEnum.SCHEBILL.getValue().equals(type)) {
                payIdSet.add(payId);
                payEntryIdSet.add(entryId);
            }
        }

        info.setScheId(obj.getLong("id"));
        info.setBatchPayId(obj.getString("batchpayid"));
        info.setPayIdList(new ArrayList<>(payIdSet));
        info.setPayEntryIdList(new ArrayList<>(payEntryIdSet));
        info.setApplyAmt(applyAmt);

        // The built info is logged through its toString before it is returned.
        logger.info("创建的退单信息为: {}", LoggerPrintHelper.printObjectLoggerByToString(new ChargeBackInfo[]{info}));
        return info;
    }

    /**
     * 动态属性集合转Long集合
     *
     * @param doc
     * @return
     */
    @Deprecated
    public static List<Long> transDyObjCollection2List(DynamicObjectCollection doc) {
        // Each row's fbasedataid_id is read as a long. doc must not be null, and an empty
        // collection returns an empty mutable list.
        List<Long> ids = new ArrayList<>();
        if (doc.isEmpty()) {
            return ids;
        }
        for (DynamicObject doObj : doc) {
            ids.add(doObj.getLong("fbasedataid_id"));
        }
        return ids;
    }

    /**
     * 更新已选择票据缓存（差异更新两种缓存中数据）
     *
     * @param oldValue 原始
     * @param newValue 新
     * @param pageId 缓存页面
     */
    public static void changeDraftLockCache(Object oldValue, Object newValue, String pageId) {

        // Both values are JSON array text of draft ids, and a null value counts as an empty list.
        // Only the difference is applied: ids present only in the old list are released, and ids
        // present only in the new list are locked. For old [1,2,3] and new [2,4], 1 and 3 are
        // released, 4 is locked and 2 is left alone.
        Set<Long> calDraftnoIdSet = new HashSet<>(10);
        // 原始的票据
        List<Long> oldDraftnoIdList = Optional.ofNullable(oldValue).map(o -> JSON.parseArray(o.toString(), Long.class)).orElseGet(ArrayList::new);
        List<Long> newDraftnoIdList = Optional.ofNullable(newValue).map(o -> JSON.parseArray(o.toString(), Long.class)).orElseGet(ArrayList::new);

        // 释放差异
        calDraftnoIdSet.clear();
        calDraftnoIdSet.addAll(oldDraftnoIdList);
        calDraftnoIdSet.removeAll(newDraftnoIdList);
        // Release runs before lock, each step uses a fresh DraftBillLockCache on the same page id,
        // and the shared set is cleared before each use so the two differences do not mix.
        new DraftBillLockCache(pageId).release(calDraftnoIdSet);

        // 锁定差异
        calDraftnoIdSet.clear();
        calDraftnoIdSet.addAll(newDraftnoIdList);
        calDraftnoIdSet.removeAll(oldDraftnoIdList);
        new DraftBillLockCache(pageId).lock(calDraftnoIdSet);
    }

    /**
     * 根据结算方式获取票据业务下的票据类型
     *
     * @param settlementType 结算方式
     * @return
     */
    @Deprecated
    public static List<Object> getBillTypeIdList(String settlementType) {
        // Returns the primary keys of cdm_billtype rows with the given settlementtype code,
        // limited to 10000 rows by the top argument, with no ordering.
        return QueryServiceHelper.queryPrimaryKeys("cdm_billtype", new QFilter[]{new QFilter("settlementtype", "=", settlementType)}, "", 10000);
    }

    /**
     * 获取组织的电票默认账户ID
     */
    public static Set<Long> getEleTicAccountIds(Set<Long> orgIds) {
        // A null or empty org set returns an empty set without querying; otherwise the default
        // account id of every cdm_electicdirconset row whose company is in the set is collected.
        if(orgIds == null || orgIds.size() == 0) {
            return new HashSet<>(2);
        }
        QFilter orgFilter = new QFilter("company.id","in",orgIds);
        DynamicObjectCollection eleTicIdColl = QueryServiceHelper.query("cdm_electicdirconset",
                "id,defaultaccount.id",new QFilter[]{orgFilter});
        return eleTicIdColl.stream().map(eleTic ->eleTic.getLong("defaultaccount.id")).collect(Collectors.toSet());
    }
    public static List<Object> batchGetBillTypeIdList(Set<Long> settlementIdSet) {
        // Loads from the cache every cdm_billtype whose settlementtypebd base data id is in the
        // given set and returns their ids as Long values, in the iteration order of the returned
        // map.
        QFilter[] filters = new QFilter("settlementtypebd.fbasedataid.id", "in", settlementIdSet).toArray();
        Map<Object, DynamicObject> cdmBillTypeMap = BusinessDataServiceHelper.loadFromCache("cdm_billtype", "id", filters);
        return cdmBillTypeMap.values().stream()
                .map(c -> c.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * 根据结算方式获取票据业务下的票据类型
     * @param settlementType
     * @param settlementTypeId
     * @return
     */
    public static List<Object> getBillTypeIdList(String settlementType, Long settlementTypeId) {
        // Bill types linked to the settlement type base data are preferred.
        // 按基础资料结算方式加载
        DynamicObject[] dynObjWithId = TmcDataServiceHelper.load("cdm_billtype", "id", new QFilter[]{
                new QFilter("settlementtypebd.fbasedataid.id", "=", settlementTypeId)
        });
        // 未找到时，按结算方式查询基础资料结算方式为空的业务类型
        if (dynObjWithId.length == 0) {
            // Only when no bill type is linked does the method fall back to bill types with no
            // base data link whose settlementtype code equals settlementType; a type bound to a
            // different base data is never picked up by its code alone.
            dynObjWithId = TmcDataServiceHelper.load("cdm_billtype", "id", new QFilter[]{
                    new QFilter("settlementtype", "=", settlementType),
                    QFilter.isNull("settlementtypebd.fbasedataid.id")
            });
        }
        // Null rows are skipped and the primary keys are returned.
        return Arrays.stream(dynObjWithId)
                .filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
    }

    /**
     * 变更票据锁定信息
     */
    public static void changeDraftLock(List<DraftLockInfo> lockInfoList) {
        // A null or empty list sends nothing. Otherwise, the whole list is sent as one JSON string
        // to the cdm LockDraftService changeBillLockInfo operation, and the result is not read.
        if (CollectionUtils.isEmpty(lockInfoList)) {
            return;
        }
        DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService",
                "changeBillLockInfo", new Object[]{JSON.toJSONString(lockInfoList)});
    }

    /**
     * 按日志锁定票据
     */
    public static List<LockResult> lockDraft(List<DraftAmountLockInfo> draftAmountLockInfos) {
        // Null or empty input returns null rather than an empty list, so callers must check for
        // null. Otherwise, the infos are sent as JSON to lockBillsByLog, and the returned JSON
        // text is parsed into LockResult objects.
        if (CollectionUtils.isEmpty(draftAmountLockInfos)) {
            return null;
        }
        String result = (String) DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService",
                "lockBillsByLog", new Object[]{JSON.toJSONString(draftAmountLockInfos)});
        return JSON.parseArray(result, LockResult.class);
    }

    /**
     * 按日志更新票据
     */
    public static List<LockResult> updateDraft(List<DraftAmountLockInfo> draftAmountLockInfos) {
        // Same contract as lockDraft but calls updateBillsByLog: null for empty input, otherwise
        // the parsed LockResult list.
        if (CollectionUtils.isEmpty(draftAmountLockInfos)) {
            return null;
        }
        String result = (String) DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService",
                "updateBillsByLog", new Object[]{JSON.toJSONString(draftAmountLockInfos)});
        return JSON.parseArray(result, LockResult.class);
    }

    /**
     * 锁定或释放票据
     */
    @Deprecated
    public static void releaseOrLockDraft(List<DraftLockInfo> lockInfoList) {
        // Sends the list as JSON to lockOrReleaseBill; empty input sends nothing.
        if (CollectionUtils.isEmpty(lockInfoList)) {
            return;
        }
        DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService",
                "lockOrReleaseBill", new Object[]{JSON.toJSONString(lockInfoList)});
    }

    /**
     * 释放收款单
     *
     * @param releaseOrLockReceiveBills
     */
    @Deprecated
    public static void releaseReceiveBills(List<JSONObject> releaseOrLockReceiveBills) {
        // The list is sent as its toString text to the cas receiveBillSynUse service. For
        // JSONObject elements, that text is a bracketed, comma-separated list of their JSON forms.
        // Nothing is returned.
        if (CollectionUtils.isEmpty(releaseOrLockReceiveBills)) {
            return;
        }
        DispatchServiceHelper.invokeBizService("fi", "cas", "receiveBillSynUse",
                "releaseReceiveBill", new Object[]{releaseOrLockReceiveBills.toString()});
    }

    /**
     * 锁定收款单
     *
     * @param releaseOrLockReceiveBills
     */
    public static void lockReceiveBills(List<JSONObject> releaseOrLockReceiveBills) {
        // Mirrors releaseReceiveBills but calls lockReceiveBill with the same text form; empty
        // input sends nothing.
        if (CollectionUtils.isEmpty(releaseOrLockReceiveBills)) {
            return;
        }
        DispatchServiceHelper.invokeBizService("fi", "cas", "receiveBillSynUse",
                "lockReceiveBill", new Object[]{releaseOrLockReceiveBills.toString()});
    }


    /**
     * 获取主体规则
     *
     * @return
     */
    @Deprecated
    public static QFilter getPrimeRuleFiler(long orgId) {

        // The enable date is compared with today's date as formatted by DateUtils without time, so
        // rules enabled today already count.
        QFilter dateFilter = new QFilter("enabledate", "<=", DateUtils.getDataFormat(DateUtils.getCurrentDate(), false));

        QFilter enableFilter = new QFilter("enable", "=", "1");

        QFilter orgFilter = new QFilter("u_entry.u_org", "=", orgId);
        QFilter allOrgFilter = new QFilter("faceallorg", "=", "1");
        // A rule applies when it is enabled and either lists the org in its u_entry rows or is
        // marked for all orgs. The OR is grouped so that the date and enable conditions hold in
        // both cases.
        return dateFilter.and(enableFilter).and(orgFilter.or(allOrgFilter));
    }

    public static DynamicObject getCombineRule(Long orgId) {
        // Only the first psd_autocombinerule of the org is used, loaded with its entry field names
        // and values; if several exist, load order decides, and null means the org has none.
        DynamicObject[] combineRules = TmcDataServiceHelper.load(
                "psd_autocombinerule",
                "org,entryentity,entryentity.feildname,entryentity.feildvalue",
                new QFilter[]{
                        new QFilter("org", "=", orgId)
                });
        if (combineRules.length > 0) {
            return combineRules[0];
        }
        return null;
    }

    /**
     * 封装释放票据锁定信息
     *
     * @param paysche        排款单、付款单
     * @param isDraftBook    false 关联付款、true 背书支付
     * @param isLock         true 锁定，false 释放
     * @param draftInfo      排款、付款明细实体数据
     * @param isOld          true 使用旧字段，false 使用新字段
     * @return
     */
    public static DraftAmountLockSubInfo getReleaseLockInfo(DynamicObject paysche, boolean isDraftBook, boolean isLock, DynamicObject draftInfo, boolean isOld) {
        // 分录属性与付款单相应属性对应
        String transferAmtProp = "amount";
        // Property names default to the old layout: the transfer amount is amount, the draft id is
        // the row id, and there is no log id. For cas_paybill with isOld false they become
        // transamount, draftbilllogid and draftbillinfo. For psd_schedulebill with isOld false
        // they become de_transferamt, de_draftlogid and de_draftinfo.
        String draftLogIdProp = "";
        String draftInfoMeta = "de_draftinfo";

        // 付款单不同初始值
        if (paysche.getDataEntityType().getName().equals("cas_paybill") && !isOld) {
            transferAmtProp = "transamount";
            draftLogIdProp = "draftbilllogid";
            draftInfoMeta = "draftbillinfo";
        }
        // 排款单不同初始值
        else if (paysche.getDataEntityType().getName().equals("psd_schedulebill") && !isOld) {
            transferAmtProp = "de_transferamt";
            draftLogIdProp = "de_draftlogid";
        }

        DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
        // Locking sets the trade status to PROCESS; releasing instead sets the operate type to
        // DELETE and leaves the status unset.
        if (isLock) {
            draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
        } else {
            draftAmountLockSubInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
        }
        // 关联付款、背书支付
        String billTrade = "relatedpay";
        // isDraftBook true gives the trade endorse, and false gives relatedpay.
        if (isDraftBook) {
            billTrade = "endorse";
        }
        draftAmountLockSubInfo.setBillTrade(billTrade);
        // [票据ID+票据日志ID]作为唯一
        long draftId;

        // In the new layout, the draft reference may be a loaded object or a raw id, so both forms
        // are read.
        if (!isOld) {
            Object draftInfoObj = draftInfo.get(draftInfoMeta);
            if (draftInfoObj instanceof DynamicObject) {
                draftId = draftInfo.getDynamicObject(draftInfoMeta).getLong("id");
            } else {
                draftId = draftInfo.getLong(draftInfoMeta);
            }
        } else {
            draftId = draftInfo.getLong("id");
        }
        draftAmountLockSubInfo.setBillId(draftId);
        // A null transfer amount becomes zero.
        BigDecimal transferAmt = Optional.ofNullable(draftInfo.getBigDecimal(transferAmtProp)).orElseGet(() -> BigDecimal.ZERO);
        draftAmountLockSubInfo.setDealAmount(transferAmt);
        // Only the new layout carries a draft log id; in the old layout the log id stays unset.
        if (!isOld) {
            Long draftLogId = draftInfo.getLong(draftLogIdProp);
            draftAmountLockSubInfo.setBillLogId(draftLogId);
        }
        return draftAmountLockSubInfo;
    }

    /**
     * 退单转排款场景（退单参与生成新的付款单锁定该退单、新的日志数据，释放旧日志，锁定全部票据）
     *
     * @param backPayBillId
     * @param paySchId
     * @return
     */
    public static DraftLockInfo getPayToSchChangeLockInfo(Long backPayBillId, Long paySchId) {

        // The lock moves from the returned pay bill, the source, to the schedule bill, the target;
        // the sub infos list which drafts and amounts move with it.
        DraftLockInfo draftLockInfo = new DraftLockInfo();
        draftLockInfo.setSourceBillId(backPayBillId);
        draftLockInfo.setSourceBillType("cas_paybill");
        draftLockInfo.setTargetBillId(paySchId);
        draftLockInfo.setTargetBillType("psd_schedulebill");

        // Exactly one pay bill is expected for backPayBillId; an empty result makes payBills[0]
        // throw.
        DynamicObject[] payBills = BusinessDataServiceHelper.load(
                "cas_paybill", "id,billno,draftbill,cas_draftinfo,cas_draftinfo.draftbillinfo,cas_draftinfo.transamount,cas_draftinfo.draftbilllogid,"
                , new QFilter[]{
                        new QFilter("id", "=", backPayBillId)
                });
        // 退单仅有一张付款单与之对应
        DynamicObject payBill = payBills[0];
        String number = payBill.getString("billno");
        draftLockInfo.setBizBillNo(number);
        DynamicObjectCollection draftInfoEntrys = payBill.getDynamicObjectCollection("cas_draftinfo");
        List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
        // When the pay bill has cas_draftinfo rows, each row becomes a PROCESS sub info with its
        // draft id, transfer amount and existing log id, so the same log carries over.
        if (EmptyUtil.isNoEmpty(draftInfoEntrys)) {
            for (DynamicObject draftInfoEntry : draftInfoEntrys) {
                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                long billId = draftInfoEntry.getDynamicObject("draftbillinfo").getLong("id");
                BigDecimal transamount = draftInfoEntry.getBigDecimal("transamount");
                long draftbilllogid = draftInfoEntry.getLong("draftbilllogid");
                draftAmountLockSubInfo.setBillId(billId);
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                draftAmountLockSubInfo.setDealAmount(transamount);
                draftAmountLockSubInfo.setBillLogId(draftbilllogid);
                draftAmountLockSubInfoList.add(draftAmountLockSubInfo);
            }
        } else {
            // 没有cas_draftinfo分录的数据，按票据金额锁定
            DynamicObjectCollection newDrafts = payBill.getDynamicObjectCollection("draftbill");
            List<Long> draftIDList = new ArrayList<>(8);
            for (DynamicObject draftno : newDrafts) {
                long draftId = draftno.getDynamicObject("fbasedataid").getLong("id");
                draftIDList.add(draftId);
            }

            DynamicObjectCollection draftArr = QueryServiceHelper.query("cdm_draftbillf7",
                    "id,amount", new QFilter[]{new QFilter("id", "in", draftIDList)});
            Map<Long, BigDecimal> idAndAmountMap = draftArr.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getBigDecimal("amount")));

            for (DynamicObject newDraft : newDrafts) {
                DynamicObject draftDy = newDraft.getDynamicObject("fbasedataid");
                long draftBillId = draftDy.getLong("id");
                BigDecimal amount = idAndAmountMap.get(draftBillId);

                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                draftAmountLockSubInfo.setBillId(draftBillId);
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                draftAmountLockSubInfo.setDealAmount(amount);
                draftAmountLockSubInfoList.add(draftAmountLockSubInfo);
            }
        }

        // An empty sub info list is not set on the lock info.
        if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoList)) {
            draftLockInfo.setLockSubInfoList(draftAmountLockSubInfoList);
        }

        return draftLockInfo;
    }


    /**
     * 排款转退单场景（排款释放旧的付款单对应的日志、票据，退单新锁定的日志、票据）
     *
     * @param backPayBillId
     * @param paySchId
     * @return
     */
    public static DraftLockInfo getSchToPayChangeLockInfo(Long backPayBillId, Long paySchId) {
        // The reverse of getPayToSchChangeLockInfo: the schedule bill is the source and the
        // returned pay bill the target, and the sub infos come from the schedule bill's
        // draftinfoentry rows.
        DraftLockInfo draftLockInfo = new DraftLockInfo();
        draftLockInfo.setTargetBillId(backPayBillId);
        draftLockInfo.setTargetBillType("cas_paybill");
        draftLockInfo.setSourceBillId(paySchId);
        draftLockInfo.setSourceBillType("psd_schedulebill");
        // 排款单与付款单关联
        DynamicObject sourceBillDy = BusinessDataServiceHelper.loadSingle(paySchId, "psd_schedulebill");
        String number = sourceBillDy.getString("billno");
        draftLockInfo.setBizBillNo(number);

        DynamicObjectCollection psdDraftinfoDOC = sourceBillDy.getDynamicObjectCollection("draftinfoentry");
        if (EmptyUtil.isNoEmpty(psdDraftinfoDOC)) {
            List<DraftAmountLockSubInfo> releaseDraftLockInfos = new ArrayList<>(psdDraftinfoDOC.size());
            // Each row gives its transfer amount and draft log id with status PROCESS, so the
            // existing lock log is the one that is moved.
            for (DynamicObject draftInfo : psdDraftinfoDOC) {
                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                long draftId = getDraftId(draftInfo);
                BigDecimal transAmount = draftInfo.getBigDecimal("de_transferamt");
                long draftbilllogid = draftInfo.getLong("de_draftlogid");

                draftAmountLockSubInfo.setDealAmount(transAmount);
                draftAmountLockSubInfo.setBillLogId(draftbilllogid);
                draftAmountLockSubInfo.setBillId(draftId);
                // 原始锁定的进展中，释放即可
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                releaseDraftLockInfos.add(draftAmountLockSubInfo);
            }
            // The sub infos are appended to the list returned by getLockSubInfoList; nothing is
            // added when the schedule bill has no draftinfoentry rows.
            draftLockInfo.getLockSubInfoList().addAll(releaseDraftLockInfos);
        }

        return draftLockInfo;
    }

    /**
     * 获取票据主键
     *
     * @param draftInfo
     * @return
     */
    public static long getDraftId(DynamicObject draftInfo) {
        // de_draftinfo may hold a loaded base data object or just its id, so the value is checked
        // with instanceof and read either way.
        long draftId;
        Object draftInfoObj = draftInfo.get("de_draftinfo");
        if (draftInfoObj instanceof DynamicObject) {
            draftId = draftInfo.getDynamicObject("de_draftinfo").getLong("id");
        } else {
            draftId = draftInfo.getLong("de_draftinfo");
        }
        return draftId;
    }

    /**
     * 释放排程数据锁定的票据
     */
    public static void releaseDraft(PayScheCalcModel newScheData) {

        // Nothing is sent when the model holds no draft infos.
        if (newScheData.getPayScheDraftInfos() == null || newScheData.getPayScheDraftInfos().size() == 0) {
            return;
        }
        List<PayScheDraftInfo> payScheDraftInfos = newScheData.getPayScheDraftInfos();
        DraftLockInfo draftLockInfo = new DraftLockInfo();
        List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
        List<DraftLockInfo> waitReleaseDraftInfos = new ArrayList<>(2);

        // Every draft in the model becomes a DELETE sub info under the endorse trade, carrying its
        // transfer amount and log id to identify the lock log to remove.
        for (PayScheDraftInfo payScheDraftInfo : payScheDraftInfos) {
            DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
            draftAmountLockSubInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
            draftAmountLockSubInfo.setBillTrade("endorse");
            draftAmountLockSubInfo.setBillId(payScheDraftInfo.getDraftId());
            draftAmountLockSubInfo.setDealAmount(payScheDraftInfo.getTransferAmt());
            draftAmountLockSubInfo.setBillLogId(payScheDraftInfo.getDraftLogId());
            draftAmountLockSubInfoList.add(draftAmountLockSubInfo);
        }

        // All sub infos go into one DraftLockInfo whose source is the schedule, with the source
        // bill type and bill number read from the model's calculated props. The single-item list
        // is then passed to DraftLockServiceHelper.releaseOrLockDraft.
        draftLockInfo.setSourceBillType((String) newScheData.getCalcPropVal("e_sourcebilltype"));
        draftLockInfo.setBizBillNo((String) newScheData.getCalcPropVal("e_billno"));
        draftLockInfo.setSourceBillId(newScheData.getScheId());
        draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
        waitReleaseDraftInfos.add(draftLockInfo);
        DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
        draftLockServiceHelper.releaseOrLockDraft(waitReleaseDraftInfos);
    }

    /**
     * 通知单类型变更处理
     * @param payBillArrivalNos 通知单号 封装数据
     * @param operateType 是否删除
     */
    public static void updateLcOperateType(Map<String, String> payBillArrivalNos, String operateType) {
        // The map goes from pay bill number to arrival notice number; an empty map does nothing,
        // and a null map throws.
        if (payBillArrivalNos.size() == 0) {
            return;
        }
        // Arrival notices are loaded by the map's values. An entry is updated when its pay number
        // maps to a notice number contained in that notice's arrivalno; since contains matches
        // substrings, a mapped value LC1 also matches notice LC12. For the map {P1: LC9} and
        // notice LC9 with an entry whose payno is P1, that entry gets operateType.
        DynamicObject[] arrBills = TmcDataServiceHelper.load("lc_arrival", SELECT_FIELDS,
                new QFilter[]{new QFilter("arrivalno", "in", payBillArrivalNos.values())});
        Set<DynamicObject> updateArrivals = new HashSet<>(payBillArrivalNos.size());
        for (DynamicObject arrBill : arrBills) {
            String billNo = arrBill.getString("arrivalno");
            DynamicObjectCollection entries = arrBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                String payBillNo = entry.getString("payno");
                String compareLcNo = payBillArrivalNos.get(payBillNo);
                if (!StringUtils.isEmpty(compareLcNo) && billNo.contains(compareLcNo)) {
                    entry.set("operatetype", operateType);
                    updateArrivals.add(arrBill);
                }
            }
        }
        // Changed notices are collected in a set so that each is saved once, in a single save
        // call; nothing is saved when no entry matched.
        if (updateArrivals.size() > 0) {
            TmcDataServiceHelper.save(updateArrivals.toArray(new DynamicObject[]{}));
        }
    }


    private static boolean isTypeNameRange(String typeCode) {
        // Empty or non-numeric codes return false instead of throwing, which sends them to the
        // bank number branch. For example, 313 and 402 return true, while 403 and ABC return
        // false.
        if (StringUtils.isEmpty(typeCode)) {
            return false;
        }
        try {
            int code = Integer.parseInt(typeCode);
            return code >= TYPE_NAME_RANGE_MIN && code <= TYPE_NAME_RANGE_MAX;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static QFilter getSelectedDraftFilter(IDataModel dataModel, List<Long> draftIdList, QFilter qFilter) {
        // Collects the draft ids picked on every entryentity row of the model, skipping draftno
        // rows with no referenced draft.
        DynamicObjectCollection entryList = dataModel.getEntryEntity("entryentity");
        Set<Long> selectedDraftIds = new HashSet<>(entryList.size());
        // 过滤出当前选择的票据ID集合
        for (DynamicObject entry : entryList) {
            DynamicObjectCollection draftnoList = entry.getDynamicObjectCollection("e_draftno");
            Set<Long> draftnoIds = draftnoList.stream().filter(v -> v.getDynamicObject("fbasedataid") != null).map(v -> (Long) v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
            if (draftnoIds.size() == 0) {
                continue;
            }
            selectedDraftIds.addAll(draftnoIds);
        }
        // The given filter is returned unchanged when no draft is picked or when reSelectDraft is
        // true.
        if (selectedDraftIds.size() == 0) {
            return qFilter;
        }
        //开启参数后已选票据也可重新选择
        String reSelectDraft = PsdParameterHelper.getAppCustomParameter("reSelectDraft");
        if (Boolean.parseBoolean(reSelectDraft)) {
            return qFilter;
        }
        // Ids in draftIdList are removed from the picked set so the caller's own drafts stay
        // visible. For picked {1,2,3} and draftIdList [2], drafts 1 and 3 are excluded.
        if (EmptyUtil.isNoEmpty(draftIdList) && draftIdList.size() > 0) {
            List<Long> excludeIdList = new ArrayList<>();
            for (Long draftId : draftIdList) {
                if (draftIdList.contains(draftId)) {
                    excludeIdList.add(draftId);
                }
            }
            if (excludeIdList.size() > 0) {
                selectedDraftIds.removeAll(excludeIdList);
            }
        }
        logger.info("====PayScheCalcBasePlugin::lockedBillIdSet sql:{}", LoggerPrintHelper.printCollectionLogger(selectedDraftIds));
        // The not in condition is added to the passed filter through and(), and that same filter
        // object is returned.
        if (selectedDraftIds.size() > 0) {
            qFilter.and(new QFilter("id", "not in", selectedDraftIds));
        }
        return qFilter;
    }

    /**
     * 获取默认收付款信息
     *
     * @return
     */
    public static Map<Long, DynamicObject> getDefaultCashAccount(Set<Long> orgIds) {
        // Loads the default payer cash accounts of the given orgs and keys them by org id. Rows
        // without an org are dropped, and when an org has several accounts, the first one loaded
        // is kept.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("org", "in", orgIds));
        qFilters.add(new QFilter("isdefaultpayer", "=", Boolean.TRUE));
        DynamicObject[] accountcash = BusinessDataServiceHelper.load(
                "cas_accountcash", "id, org", qFilters.toArray(new QFilter[0]));
        return Arrays.stream(accountcash).filter(a -> EmptyUtil.isNoEmpty(a.getDynamicObject("org")))
                .collect(Collectors.toMap(k -> k.getDynamicObject("org").getLong("id"), v -> v, ((o1, o2) -> o1)));
    }

    /**
     * 获取默认银行账号信息
     *
     * @return
     */
    public static Map<Long, DynamicObject> getDefaultBankAccount(Set<Long> orgIds) {
        // Loads the default pay bank accounts in normal status for the given companies and keys
        // them by company id; when a company has several, the first one loaded is kept.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("company", "in", orgIds));
        qFilters.add(new QFilter("isdefaultpay", "=", true));
        qFilters.add(new QFilter("acctstatus", "=", "normal"));
        DynamicObject[] bankAccounts = BusinessDataServiceHelper.load(
                "bd_accountbanks", "id, company", qFilters.toArray(new QFilter[0]));
        return Arrays.stream(bankAccounts)
                .collect(Collectors.toMap(k -> k.getDynamicObject("company").getLong("id"), v -> v, ((o1, o2) -> o1)));
    }

    public static String getNeedPreRecButNotRec(DynamicObject[] draftBillColl) {
        // An empty string means every draft may be used; otherwise the string holds one message
        // per draft that still needs its receipt, joined by CRLF.
        String errorMsg = "";
        // 检查票据 是否必须要推收再付（是否必须先进行收应收票据
        // 相同组织不需要重复获取配置，按照组织维度获取单据及其单据号信息 key为组织ID  val 为 票据id
        Map<Long, Set<Long>> orgIdAndDraftIdMap = new HashMap<>(16);
        // key为票据id  val为 票据单据号  目的是存储单号信息，当需要进行推收再付时，可以将明确的票据号信息带入到终端
        Map<Long, String> draftIdAndDraftBillnoMap = new HashMap<>(16);
        // Only receivable drafts are checked. They are grouped by company so the org parameter is
        // read once per company, and their bill numbers are kept for the messages.
        for (DynamicObject draftDy : draftBillColl) {
            String rptype = draftDy.getString("rptype");
            if ("receivebill".equalsIgnoreCase(rptype)) {
                // 将所有票据放入到draftIdAndDraftBillnoMap
                draftIdAndDraftBillnoMap.put(draftDy.getLong("id"), draftDy.getString("billno"));
                long companyId = draftDy.getDynamicObject("company").getLong("id");
                // 按组织归集应收票据
                Set<Long> draftBillIdSet = orgIdAndDraftIdMap.get(companyId);
                if (EmptyUtil.isNoEmpty(draftBillIdSet)) {
                    draftBillIdSet.add(draftDy.getLong("id"));
                } else {
                    // 获取票据id等信息
                    Set<Long> draftBillIdSetNew = new HashSet<>(1);
                    draftBillIdSetNew.add(draftDy.getLong("id"));
                    orgIdAndDraftIdMap.put(companyId, draftBillIdSetNew);
                }
            }
        }
        Set<Long> needCheckDraftIdSet = new HashSet<>(16);
        // 遍历 获取组织 是否需要推收再付
        for (Map.Entry<Long, Set<Long>> entry : orgIdAndDraftIdMap.entrySet()) {
            Long orgId = entry.getKey();
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            //必须推收再付
            boolean isneedrecfirst = (Boolean) SystemParamServiceHelper.getAppParameter(appId, "08", orgId, "isneedrecfirst");
            if (isneedrecfirst) {
                // 获取该组织下的票据
                Set<Long> draftIds = orgIdAndDraftIdMap.get(orgId);
                if (EmptyUtil.isNoEmpty(draftIds)) {
                    needCheckDraftIdSet.addAll(draftIds);
                }
            }
        }
        // 需要进行推收再付的票据ID非空，校验是否存在已收款
        if (EmptyUtil.isNoEmpty(needCheckDraftIdSet)) {
            // 查询是否存在已收款单据，不考虑被拒绝的 是否存在 执行推收再付后的相关同步数据  可能存在重复的(同一张应收票据推送到多张收款单)
            DynamicObjectCollection hasCasRecEntryDraftIdColl = QueryServiceHelper.query("cdm_receivablebill", "id", new QFilter[]{new QFilter("id", "in", needCheckDraftIdSet), new QFilter("releatedcasbillentrys.rel_billtype", "=", "cas_recbill"), new QFilter("releatedcasbillentrys.rel_isrefuse", "=", '0')});
            // Drafts whose cdm_receivablebill has a related cas_recbill row that is not refused
            // count as received and are dropped; one such row is enough, even if several receive
            // bills point to the same draft.
            if (EmptyUtil.isNoEmpty(hasCasRecEntryDraftIdColl)) {
                // 若出现已进行收款的单据处理，将集合中的需要检验票据信息同步减去检查票据信息中的检查详情
                Set<Long> draftIdSet = hasCasRecEntryDraftIdColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                needCheckDraftIdSet.removeAll(draftIdSet);
            }
            // 取剩余未收款的票据ID集合，check是否收款
            if (EmptyUtil.isEmpty(needCheckDraftIdSet)) {
                logger.info("all have releated cas recbill");
                return errorMsg;
            }
            // 收款单可能基于红冲逆向
            QFilter filter = new QFilter("draftbill.fbasedataid.id", "in", needCheckDraftIdSet);
            filter.and("billstatus", "=", "D");
            // 这里若是出现重复的票据信息的场景，不考虑收款金额的问题，这里直接依据状态值，只要是已收款，就不判定是否可能存在多张收款，导致根本未收的情况
            DynamicObjectCollection casRecbills = QueryServiceHelper.query("cas_recbill", "draftbill.fbasedataid.id as draftid", new QFilter[]{filter});
            if (EmptyUtil.isNoEmpty(casRecbills)) {
                Set<Long> hasRecDraftIdSet = casRecbills.stream().map(e -> e.getLong("draftid")).collect(Collectors.toSet());
                needCheckDraftIdSet.removeAll(hasRecDraftIdSet);
            }

            // Whatever is left gets a message with its bill number. For example, drafts 11 and 13
            // of org A have the parameter on and draft 12 of org B has it off. If 11 has a related
            // receive bill, only 13 is reported, unless a cas_recbill in status D references it.
            if (EmptyUtil.isNoEmpty(needCheckDraftIdSet)) {
                // 需要进行收款再付的信息可以明确到票据号
                StringJoiner stringJoiner = new StringJoiner("\r\n");
                for (Long draftid : needCheckDraftIdSet) {
                    String draftBillnoStr = draftIdAndDraftBillnoMap.get(draftid);
                    String msg = ResManager.loadKDString("应收票据 “%s” 未完成票据收款业务闭环，请先完成票据收款后再用于付款。",
                            "PayScheHelper_9_2", "tmc-psd-business", new Object[]{draftBillnoStr});
                    stringJoiner.add(msg);
                }
                if (EmptyUtil.isNoEmpty(stringJoiner)) {
                    errorMsg = stringJoiner.toString();
                }
            }
        }
        return errorMsg;
    }

    /**
     * 获取默认账户
     *
     * @param defaultAccountObj
     * @param scheData
     * @return
     */
    public static DynamicObject getDefaultAccount(DynamicObject defaultAccountObj, PayScheCalcModel scheData) {
        // Picks a mapping row from the default account setting. An exact row wins immediately;
        // otherwise the first row that matches with empty lists treated as wildcards is used;
        // otherwise the first row whose three lists are all empty. Every candidate must also pass
        // the extension check.
        DynamicObject targetMappingInfo = null;
        DynamicObject firstOrgMappingInfo = null;
        // 默认账户映射分录
        DynamicObjectCollection mappingInfoColl =
                defaultAccountObj.getDynamicObjectCollection("entryentity");

        Long dataOrgId = scheData.getOrgId();
        Long payCurrencyId = scheData.getCurrencyId();
        Long payeeBank = scheData.getPayeeBank();
        Long payBillTypeId = scheData.getPaymenttypeId();
        logger.info(String.format("排程处理-排款-排程单信息，org：{%s},currency:{%s},payeeBank:{%s}",
                dataOrgId, payCurrencyId, payeeBank));
        String beBankName = "";
        // The payee bank name is loaded from bd_bebank only when a payee bank is set; otherwise it
        // stays empty.
        if (payeeBank != null) {
            DynamicObject beBankObj = TmcDataServiceHelper.loadSingle(payeeBank,
                    MetadataServiceHelper.getDataEntityType("bd_bebank"));
            beBankName = beBankObj.getString("name");
        }

        String finalBeBankName = beBankName;
        // Rows for other orgs are dropped first; if none are left, the method returns null.
        List<DynamicObject> orgEqualsColl = mappingInfoColl.stream()
                .filter(e -> e.getDynamicObject("org").getPkValue().equals(dataOrgId))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(orgEqualsColl)) {
            return null;
        }
        logger.info(String.format("排程处理-排款或排票-匹配到组织一致的付款人数：{%s}", orgEqualsColl.size()));
        boolean isNullCurrency = false;
        boolean isNullBankType = false;
        boolean isNullPayBillType = false;
        // For each row, the currency, bank type and pay bill type lists are read; an empty list
        // means the row does not restrict that dimension.
        for (DynamicObject orgEqualsItemObj : orgEqualsColl) {
            List<Object> currencyList = orgEqualsItemObj.getDynamicObjectCollection("currency").stream()
                    .map(e -> e.get("fbasedataid.id")).collect(Collectors.toList());
            isNullCurrency = CollectionUtils.isEmpty(currencyList);
            List<String> bankTypeNameList = orgEqualsItemObj.getDynamicObjectCollection("banktype").stream()
                    .map(e -> e.getString("fbasedataid.name")).collect(Collectors.toList());
            isNullBankType = CollectionUtils.isEmpty(bankTypeNameList);
            List<Object> payBillTypeList = orgEqualsItemObj.getDynamicObjectCollection("paybilltype").stream()
                    .map(e -> e.get("fbasedataid.id")).collect(Collectors.toList());
            isNullPayBillType = CollectionUtils.isEmpty(payBillTypeList);

            // 排款排票默认付款账户选择 接口二开扩展二次校验
            boolean extendValidate = isExtendValidate(scheData, orgEqualsItemObj);

            // The first row with all three lists empty that passes the extension check is
            // remembered as the last fallback.
            if (isNullCurrency && isNullBankType && isNullPayBillType && extendValidate && firstOrgMappingInfo == null) {
                logger.info(String.format("排程处理-排款或排票-匹配到第一条只有组织一致的付款人，%s", orgEqualsItemObj.getPkValue()));
                firstOrgMappingInfo = orgEqualsItemObj;
            }
            // A bank type matches when its name occurs anywhere in the payee bank name, so with no
            // payee bank, no non-empty bank type name matches.
            List<String> isExistList = bankTypeNameList.stream()
                    .filter(e ->  finalBeBankName.indexOf(e) >= 0)
                    .collect(Collectors.toList());
            // An exact row must list the currency, a matching bank type and the pay bill type, and
            // it ends the loop. The else branch keeps only the first lenient row, for example one
            // that lists the currency but no bank types or pay bill types, and keeps looking for
            // an exact row.
            if (currencyList.contains(payCurrencyId) && isExistList.size() > 0 && payBillTypeList.contains(payBillTypeId) && extendValidate) {
                logger.info(String.format("排程处理-排款或排票-匹配到组织，银行类别，币种，付款类型一致的信息，%s", orgEqualsItemObj.getPkValue()));
                targetMappingInfo = orgEqualsItemObj;
                break;
            } else if (targetMappingInfo == null && ((isNullCurrency || currencyList.contains(payCurrencyId))
                        && (isNullBankType || isExistList.size() > 0)
                        && (isNullPayBillType || payBillTypeList.contains(payBillTypeId)))
                        && extendValidate) {
                logger.info(String.format("排程处理-排款或排票-匹配到组织，银行类别，币种，付款类型一致的信息，%s", orgEqualsItemObj.getPkValue()));
                targetMappingInfo = orgEqualsItemObj;
            }
        }
        if (targetMappingInfo == null) {
            targetMappingInfo = firstOrgMappingInfo;
        }
        return targetMappingInfo;
    }


    /**
     * 排款排票默认付款账户选择 接口二开扩展二次校验
     *
     * @param scheData
     * @param orgEqualsItemObj
     * @return
     */
    private static boolean isExtendValidate(PayScheCalcModel scheData, DynamicObject orgEqualsItemObj) {
        // The model is converted on every call, so once per mapping row. The first non-null
        // Boolean from ICheckDefaultAccount extensions decides; with no extension or only null
        // results, the row passes.
        PayScheduleInfo payScheduleInfo = transCalcModelToPayScheduleInfo(scheData);
        PluginProxy<ICheckDefaultAccount> pluginProxy = PluginProxy.create(ICheckDefaultAccount.class,
                "kd.sdk.tmc.psd.extpoint.ICheckDefaultAccount");
        List<Boolean> result = pluginProxy.callReplace(extPoint -> extPoint.validate(payScheduleInfo, orgEqualsItemObj));
        logger.info("[付款排程选择默认排程或排票账户校验二开扩展接口]处理结果：{}", result);
        boolean extendValidate = true;
        if (EmptyUtil.isNoEmpty(result) && result.get(0) != null) {
            extendValidate = result.get(0);
        }
        return extendValidate;
    }

    /**
     * 付款排程model类型数据转换
     *
     * @param payScheCalcModel 排程model
     * @return PayScheduleInfo 付款排程信息
     */
    private static PayScheduleInfo transCalcModelToPayScheduleInfo(PayScheCalcModel payScheCalcModel) {
        // Each model prop is copied into a new PaySchedulePropVal with the same calc prop,
        // schedule prop and data, under the same key; the map is filled after it has been passed
        // to the PayScheduleInfo constructor.
        Map<String, PaySchedulePropVal> dataMap = new HashMap<>(10);
        PayScheduleInfo payScheduleInfo = new PayScheduleInfo(dataMap);
        payScheCalcModel.getDataMap().forEach((k, v) -> {
            PaySchedulePropVal propVal = new PaySchedulePropVal();
            propVal.setScheCalcProp(v.getScheCalcProp());
            propVal.setScheProp(v.getScheProp());
            propVal.setData(v.getData());
            dataMap.put(k, propVal);
        });
        return payScheduleInfo;
    }

    /**
     * 获取首写推单的付款单集合
     *
     * @param payScheBills 排款单实体
     * @return Map 排款单id与已进行首写推送的付款单对象map
     */
    public static Map<Long, DynamicObject> getPayBillIsHeadPushMap(DynamicObject[] payScheBills) {
        // 排款单关联付款单id集合
        Set<Long> payIds = Arrays.stream(payScheBills)
                .flatMap(ps -> ps.getDynamicObjectCollection("entrys").stream())
                .map(e -> e.getLong("e_payid")).collect(Collectors.toSet());
        // The pay bill ids from every schedule bill's entrys are loaded in one query rather than
        // one query per schedule bill.
        QFilter[] filters = new QFilter("id", "in", payIds).toArray();
        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill",
                "id,sourcebillid,sourcebilltype,billhead_lk", filters);
        // 排款单id与已进行首写推单的付款单实体map
        Map<Long, DynamicObject> headPushPayBillMap = new HashMap<>(10);
        // For each schedule bill, the first loaded pay bill among its own pay ids that has a
        // non-empty billhead_lk collection is stored under the schedule bill id. For example,
        // schedule 1 with pay ids {10, 11}, where only 11 has billhead_lk rows, maps 1 to pay bill
        // 11; a schedule with no such pay bill gets no key.
        for (DynamicObject payScheBill : payScheBills) {
            // 排款单关联的付款单id集合
            Set<Long> payBillIds = payScheBill.getDynamicObjectCollection("entrys")
                    .stream().map(ef -> ef.getLong("e_payid")).collect(Collectors.toSet());
            // 过滤出已进行首写推送的付款单对象
            Predicate<DynamicObject> isHeadPushFilter = payBill -> payBillIds.contains(payBill.getLong("id")) &&
                    EmptyUtil.isNoEmpty(payBill.getDynamicObjectCollection("billhead_lk"));
            Optional<DynamicObject> headPushPayBillOp = Arrays.stream(payBills).filter(isHeadPushFilter).findFirst();
            headPushPayBillOp.ifPresent(headPushPayBill -> headPushPayBillMap.put(payScheBill.getLong("id"), headPushPayBill));
        }
        return headPushPayBillMap;
    }

}
