/*
 * Picks draft bills for payment-schedule records under each record's bill rule, and locks the
 * chosen bills against other schedulers. execute first copies rule settings into each record's
 * PayScheCalcModel. It then releases the bills the records held before and drops bills locked
 * elsewhere from the four candidate sets. After that it either hands everything to a configured
 * IPayScheBill class or runs the standard selection, which filters, sorts and greedily fills each
 * record's amount, handles any remainder by rule, and books leftover remainders against single
 * split bills queried afresh. The candidate sets, selectedBillIdSet, selectLinkSettlementIds and
 * the totalAmt budget are shared state changed in call order, so records earlier in the list are
 * served first.
 */
package kd.tmc.psd.business.service.paysche.autosche.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.tmc.psd.extpoint.IPayScheduleSelectBill;
import kd.sdk.tmc.psd.extpoint.param.PayScheduleInfo;
import kd.sdk.tmc.psd.extpoint.param.PaySchedulePropVal;
import kd.sdk.tmc.psd.extpoint.param.SelectBillParam;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.bean.PayScheParam;
import kd.tmc.psd.business.service.paysche.IDraftBillProvider;
import kd.tmc.psd.business.service.paysche.autosche.IAutoPayScheExecutor;
import kd.tmc.psd.business.service.paysche.autosche.data.DraftBillCoreData;
import kd.tmc.psd.business.service.paysche.autosche.data.WaitScheData;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.common.enums.BalanceBookType;
import kd.tmc.psd.common.enums.BillRuleBalanceEnum;
import kd.tmc.psd.common.enums.BillRulePrimeEnum;
import kd.tmc.psd.common.enums.DefaultAccountTypeEnum;
import kd.tmc.psd.common.enums.DraftAccountTypeEnum;
import kd.tmc.psd.common.enums.DraftPayTypeEnum;
import kd.tmc.psd.common.enums.SelectSettleTypeEnum;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;
import kd.tmc.psd.common.untils.StringUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 自动付款排程选票规则执行器
 */
public class AutoPayScheBillExecutor implements IAutoPayScheExecutor {

    private static Log logger = LogFactory.getLog(AutoPayScheBillExecutor.class);

    /** 所有可选银行票据 */
    private Set<DraftBillCoreData> bankBills;
    /** 所有可选银行付款计划 */
    private Set<DraftBillCoreData> bankPayBills;
    /** 所有可选商业票据 */
    private Set<DraftBillCoreData> bizBills;
    /** 所有可选商业付款计划 */
    private Set<DraftBillCoreData> bizPayBills;

    /** 票据锁缓存 */
    private DraftBillLockCache billLockCache;

    /**
     * Ids of bills chosen during the current execute call. Selection adds to it, matchBookDraft
     * and getBalanceBookDrafts merge it into their exclusion set so no two records get the same
     * bill, and it is the set locked at the end.
     */
    private Set<Long> selectedBillIdSet;

    /** 当前要排程的记录总金额 */
    private BigDecimal totalAmt;

    /** 当前要排程的记录id */
    private Set<Long> curScheIdSet;

    /**
     * Settlement type ids for which a bill listing that type has already been chosen.
     * dealLinkSettlementData uses it so that later records of that type with no linked bill left
     * get an empty candidate set.
     */
    private Set<Long> selectLinkSettlementIds;

    //合作银行账户
    private Set<Long> eleTicAccountIds;

    /**
     * Organisation whose secdev and implclass parameters are read and whose bills are queried for
     * balance booking.
     */
    private Long orgId;

    /**
     * When true, selectPayBill chooses no issued bills even if the rule enables it, and takes the
     * full amount as the draft amount.
     */
    private boolean oneKeySche;

    private static final String BASE_DATA_ID = "fbasedataid.id";
    private static final String BASE_DATA_NAME = "fbasedataid.name";

    /**
     * Compared with a bill's source; bills whose source equals it count as linked bills for
     * simplelinkbill and issellinkedbills.
     */
    private static final String SOURCE_BEI = "bei";

    /**
     * Compared with the bill type medium; simplelinkbill requires a bill to have this medium.
     */
    private static final String DRAFT_MEDIUM = "2";

    /** 按名称匹配的银行类别编码范围 */
    private static final int TYPE_NAME_RANGE_MIN = 313;
    /**
     * Inclusive upper bound. isTypeNameRange parses a bank type_code as an integer, and a code
     * inside [TYPE_NAME_RANGE_MIN, TYPE_NAME_RANGE_MAX] makes the bank match by name prefix
     * instead of code prefix.
     */
    private static final int TYPE_NAME_RANGE_MAX = 402;

    /**
     * Loads the four candidate sets for the organisation from the DraftBillProvider singleton and
     * ties the lock cache to the page id. eleTicAccountIds is computed only from the organisations
     * found among the bank bills, but the simplelinkbill checks use it for business bills as well.
     */
    public AutoPayScheBillExecutor(Long orgId, String pageId, boolean oneKeySche) {
        IDraftBillProvider billProvider = DraftBillProvider.getInstance();
        this.selectedBillIdSet = new HashSet<>();
        this.selectLinkSettlementIds = new HashSet<>();
        this.bankBills = billProvider.getAllBankBills(orgId);
        this.bankPayBills = billProvider.getAllBankPayBills(orgId);
        this.bizBills = billProvider.getAllBizBills(orgId);
        this.bizPayBills = billProvider.getAllBizPayBills(orgId);
        this.billLockCache = new DraftBillLockCache(pageId);
        this.orgId = orgId;
        this.oneKeySche = oneKeySche;
        Set<Long> orgIds = this.bankBills.stream().map(o -> o.getOrgId()).collect(Collectors.toSet());
        this.eleTicAccountIds = PayScheHelper.getEleTicAccountIds(orgIds);
    }

    /**
     * Takes the candidate sets, page id, organisation and one-key flag from param instead of
     * querying them, and otherwise sets up the same state as the other constructor.
     */
    public AutoPayScheBillExecutor(PayScheParam param) {
        this.selectedBillIdSet = new HashSet<>();
        this.selectLinkSettlementIds = new HashSet<>();
        this.bankBills = param.getBankBills();
        this.bankPayBills = param.getBankPayBills();
        this.bizBills = param.getBizBills();
        this.bizPayBills = param.getBizPayBills();
        this.billLockCache = new DraftBillLockCache(param.getPageId());
        this.orgId = param.getOrgId();
        this.oneKeySche = param.isOneKeySche();
        Set<Long> orgIds = this.bankBills.stream().map(o -> o.getOrgId()).collect(Collectors.toSet());
        this.eleTicAccountIds = PayScheHelper.getEleTicAccountIds(orgIds);
    }

    /**
     * Runs one selection round over the records in list order. totalAmt may be null, which means
     * there is no budget cap.
     */
    @Override
    public void execute(List<WaitScheData> waitScheDataList, BigDecimal totalAmt) {
        // totalAmt is reduced by every amount assigned in this round, and canContinueSelectBill
        // stops the standard loop once it reaches zero or below.
        this.totalAmt = totalAmt;
        // Bills locked by any of these schedule ids stay selectable, because the filters accept a
        // locked bill whose lock source is in this set.
        this.curScheIdSet = waitScheDataList.stream().map(o -> o.getPayScheData().getScheId()).collect(Collectors.toSet());
        // 释放跳过的、或者是重新排程的记录
        Set<Long> prevSelectedBillIdSet = new HashSet<>();
        // Rule data is filled first because selection reads the draft pay method, settle type and
        // limit banks from the calc model. Bills a record already held are collected and its list
        // is cleared, so a record that ends up selecting nothing keeps no old ids.
        for(WaitScheData waitScheData : waitScheDataList) {
            fillBillRuleData(waitScheData);
            List<Long> selectedIdList = waitScheData.getPayScheData().getDraftBillIds();
            if(!CollectionUtils.isEmpty(selectedIdList)) {
                prevSelectedBillIdSet.addAll(selectedIdList);
                waitScheData.getPayScheData().setDraftBillIds(null);
            }
        }
        // Releasing before reading the lock set means the records' own earlier bills are no longer
        // reported as locked, so they stay in the candidate sets.
        billLockCache.release(prevSelectedBillIdSet);

        // lockedBillIdSet只包括被其他记录排程锁定的
        Set<DraftBillCoreData> lockedBillSet = billLockCache.getLockedBillIdSet().stream()
            .map(DraftBillCoreData::new).collect(Collectors.toSet());
        // Removal relies on DraftBillCoreData equality with objects built only from each locked
        // id.
        bankBills.removeAll(lockedBillSet);
        bizBills.removeAll(lockedBillSet);
        bankPayBills.removeAll(lockedBillSet);
        bizPayBills.removeAll(lockedBillSet);

        // In the extension path the configured class does the whole selection. Afterwards each
        // record's draft bill amount is taken off the budget and the returned ids are locked; the
        // standard path does its locking inside selectBill.
        if (isExtendDevelop()) {
            logger.info("组织 {} 的【是否二开选票】开关为【开启】，当前执行二开扩展选票逻辑。", orgId);
            IPayScheBill paySelectBill = getSecDevImplClass();
            Set<Long> draftBillIds = paySelectBill.selectBill(waitScheDataList, bizPayBills, bankBills, bizBills, totalAmt);
            waitScheDataList.forEach(w -> subtractAmt(w.getPayScheData().getDraftBillAmt()));
            selectedBillIdSet.addAll(draftBillIds);
            billLockCache.lock(selectedBillIdSet);
        } else {
            logger.info("组织 {} 的【是否二开选票】开关为【关闭】，当前执行标准选票逻辑。", orgId);
            selectBill(waitScheDataList);
        }
        // The reduce nests braces: ids 1, 2, 3 log as "{{1}2}3", a single id logs bare, and no ids
        // log an empty string.
        logger.info("锁票ID：" + selectedBillIdSet.stream().map(o -> o.toString()).reduce((a, b) -> "{" + a + "}" + b).orElse(""));
    }

    /**
     * Reads the organisation's secdev parameter of the psd app; the value is cast to Boolean and
     * unboxed.
     */
    private boolean isExtendDevelop() {
        String appId = AppMetadataCache.getAppInfo("psd").getId();
        return (Boolean) TmcParameterHelper.getAppParameter(appId, this.orgId, "secdev");
    }

    /**
     * Instantiates the class named by the implclass parameter through its public no-argument
     * constructor, creating a new instance on every call. An empty name ends in KDBizException.
     * Any reflection failure, including a class that is not an IPayScheBill, is logged and also
     * ends in KDBizException.
     */
    private IPayScheBill getSecDevImplClass() {
        String appId = AppMetadataCache.getAppInfo("psd").getId();
        String implClassStr = (String) TmcParameterHelper.getAppParameter(appId, this.orgId, "implclass");
        if (StringUtils.isEmpty(implClassStr)) {
            throw new KDBizException(ResManager.loadKDString("二开选票实现类不能为空，请到付款排程系统参数中配置。", "AutoPayScheBillExecutor_4", "tmc-psd-business", new Object[0]));
        }
        try {
            Class<?> aClass = Class.forName(implClassStr);
            return (IPayScheBill) aClass.getConstructor().newInstance();
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(ResManager.loadKDString("检查二开选票实现全类名是否正确，获取二开选票实现类异常。", "AutoPayScheBillExecutor_5", "tmc-psd-business", new Object[0]));
        }
    }

    /** 组装选票规则数据 */
    private void fillBillRuleData(WaitScheData waitScheData) {
        // Copies settings from the record's rule into its calc model. Settings the rule leaves to
        // the plan keep whatever the model already holds: a settle type that is not redefined, the
        // DRAFTPAYPLAN pay method and the "paymentplan" channel.
        PayScheCalcModel scheData = waitScheData.getPayScheData();
        DynamicObject billRule = waitScheData.getScheRule();

        //结算方式字段
        String selType = billRule.getString("selectsettletype");
        if(SelectSettleTypeEnum.REDEFINESETTLE.getValue().equals(selType)) {
            //重定义结算方式
            DynamicObject settlementType = billRule.getDynamicObject("defaultsettletype");
            if(settlementType != null) {
                scheData.setDraftSettleTypeId((Long) settlementType.getPkValue());
            }
        }

        // 支付方式
        String draftPayMethod = billRule.getString("billpaytype");
        // A DRAFTPAYPLAN value keeps the record's own pay method; any other value, including null,
        // overwrites it.
        if(!DraftPayTypeEnum.DRAFTPAYPLAN.getValue().equals(draftPayMethod)){
            scheData.setDraftPayMethod(draftPayMethod);
        }

        String paymentChannel = billRule.getString("paymentchannel");
        if(!"paymentplan".equals(paymentChannel)) {
            scheData.setDraftpaychannel(paymentChannel);
        }
        // 允许选票银行
        List<Long> bankIdList = billRule.getDynamicObjectCollection("selectbank")
            .stream().map(o -> (Long)o.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        // A non-empty bank list from the rule replaces the model's list. With no banks in the
        // rule, an existing model list is kept, and only an empty or missing one is replaced by a
        // fresh empty list.
        if(EmptyUtil.isNoEmpty(bankIdList)){
            scheData.setLimitbankIds(bankIdList);
        } else if(EmptyUtil.isEmpty(scheData.getLimitbankIdsNoError())) {
            scheData.setLimitbankIds(new ArrayList<>(0));
        }

        // REDEFINE loads the chosen default account in full from cache. Only for a bank-type
        // account does it take the account from the mapping PayScheHelper finds for this record.
        // PAYMENT reuses the record's apply account, and any other type leaves the draft account
        // bank id unchanged.
        String draftAccountType = billRule.getString("draftaccounttype");
        if(DraftAccountTypeEnum.REDEFINE.getValue().equals(draftAccountType)) {
            // 重定义默认收款账户
            DynamicObject defaultAccount = billRule.getDynamicObject("defaultaccount");
            if(EmptyUtil.isNoEmpty(defaultAccount)) {
                defaultAccount = BusinessDataServiceHelper.loadSingleFromCache(defaultAccount.getPkValue(), "psd_defaultaccount");
                if(DefaultAccountTypeEnum.BANK.getValue().equals(defaultAccount.get("accounttype"))) {
                    DynamicObject targetMappingInfo = PayScheHelper.getDefaultAccount(defaultAccount, scheData);
                    if(EmptyUtil.isNoEmpty(targetMappingInfo)){
                        DynamicObject acctBank = targetMappingInfo.getDynamicObject("account");
                        if(EmptyUtil.isNoEmpty(acctBank)) {
                            scheData.setDraftAcctBankId( (Long)acctBank.getPkValue() );
                        }
                    }
                }
            }
        } else if(DraftAccountTypeEnum.PAYMENT.getValue().equals(draftAccountType)) {
            // 付款账户作为默认收款账户，该申请付款使用的账户。
            scheData.setDraftAcctBankId(scheData.getApplyAcct());
        }
    }

    /** 执行选票 */
    private void selectBill(List<WaitScheData> waitSelectBillList) {
        // 查结算方式
        Long[] draftSettleTypeIdArr = waitSelectBillList.stream().map(o -> o.getPayScheData().getDraftSettleTypeId())
                .filter(EmptyUtil::isNoEmpty).distinct().toArray(Long[]::new);
        // Settlement types are loaded once for all records. Their settlementtype value decides
        // whether a record draws from bank or business bills.
        QFilter[] filters = new QFilter("id", "in", draftSettleTypeIdArr).toArray();
        Map<Object, DynamicObject> bdSettleMap = BusinessDataServiceHelper.loadFromCache("bd_settlementtype", "id,settlementtype", filters);
        Map<Long, String> settlementTypeMap = bdSettleMap.values().stream()
                .collect(Collectors.toMap(o -> o.getLong("id"), o ->o.getString("settlementtype")));

        //查银行票据编码和银行名称
        Object[] bankIdArr = waitSelectBillList.stream().map(WaitScheData::getPayScheData)
            .flatMap(ps -> ps.getLimitbankIdsNoError().stream()).filter(EmptyUtil::isNoEmpty).distinct().toArray();
        // Bank categories for all limit banks are loaded once. bankCodeMap and bankNameMap serve
        // the per-record DRAFTBOOK matching here and are used again by matchBookDraft.
        QFilter[] bankFilters = new QFilter("id", "in", bankIdArr).toArray();
        Map<Object, DynamicObject> bankMap = BusinessDataServiceHelper.loadFromCache("bd_bankcgsetting",
                "id,type_code,name", bankFilters);
        Map<Long, String> bankCodeMap = bankMap.values().stream()
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("type_code")));
        Map<Long, String> bankNameMap = bankMap.values().stream()
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("name")));

        //处理选票规则，排票规则和排资金计划规则
        Set<Object> ticketRuleIds = new HashSet<>(16);
        Set<Object> payRuleIds = new HashSet<>(16);
        // Ticket and pay rules referenced by the records are batch-loaded, so a remainder can
        // switch a record to its follow-up rule without a load per record. When two objects share
        // a key, the first is kept.
        for (WaitScheData waitScheData : waitSelectBillList) {
            DynamicObject rule = waitScheData.getScheRule();
            if (rule == null) {
                continue;
            }

            DynamicObject ticketRule = rule.getDynamicObject("scheticketrule");
            if (ticketRule != null) {
                ticketRuleIds.add(ticketRule.getPkValue());
            }

            DynamicObject payRule = rule.getDynamicObject("schepayrule");
            if (payRule != null) {
                payRuleIds.add(payRule.getPkValue());
            }
        }
        Map<Object, DynamicObject> ticketRulesMap = new HashMap<>(16);
        if(!ticketRuleIds.isEmpty()) {
            DynamicObject[] ticketRules = TmcDataServiceHelper.load(ticketRuleIds.toArray(), EntityMetadataCache.getDataEntityType("psd_queueticket_rule"));
            ticketRulesMap = Arrays.stream(ticketRules).collect(Collectors.toMap(k -> k.getPkValue(), v -> v, (o1, o2) -> o1));
        }
        Map<Object, DynamicObject> payRulesMap = new HashMap<>(16);
        if(!payRuleIds.isEmpty()) {
            DynamicObject[] payRules = TmcDataServiceHelper.load(payRuleIds.toArray(), EntityMetadataCache.getDataEntityType("psd_payment_rule"));
            payRulesMap = Arrays.stream(payRules).collect(Collectors.toMap(k -> k.getPkValue(), v -> v, (o1, o2) -> o1));
        }
        // Records whose remainder is to be settled by balance booking; they are collected in the
        // first pass and handled after it.
        List<WaitScheData> balanceBookScheDataList = new ArrayList<>(10);
        for(WaitScheData waitScheData : waitSelectBillList) {
            // Once the budget is used up, the remaining records get no selection.
            if(!canContinueSelectBill()) {
                break;
            }
            String draftPayMethod = waitScheData.getPayScheData().getDraftPayMethod();
            // Only DRAFTBOOK and DRAFTPAY records select bills; records with other pay methods
            // pass through untouched.
            if(DraftPayTypeEnum.DRAFTBOOK.getValue().equals(draftPayMethod)) {
                List<Long> limitBankIds = waitScheData.getPayScheData().getLimitbankIdsNoError();
                List<String> bankCodeList = new ArrayList<>();
                List<String> bankNameList = new ArrayList<>();
                if(limitBankIds != null){
                    for (Long bankId : limitBankIds) {
                        String typeCode = bankCodeMap.get(bankId);
                        // A bank whose type_code is missing from the map is ignored. A code in the
                        // name range contributes the bank's name, and any other code contributes
                        // itself. For example, "350" is matched by name, while "102" or "3A" is
                        // matched by code.
                        if (typeCode != null) {
                            // 如果是TYPE_NAME_RANGE_MIN到TYPE_NAME_RANGE_MAX之间的数字，则按名称进行匹配
                            if (isTypeNameRange(typeCode)) {
                                String bankName = bankNameMap.get(bankId);
                                if (StringUtils.isNotEmpty(bankName)) {
                                    bankNameList.add(bankName);
                                }
                            } else {
                                bankCodeList.add(typeCode);
                            }
                        }
                    }
                }

                // The settlement type string is null when the record has no draft settle type, and
                // selectBill then returns false without selecting.
                boolean balanceBook = selectBill(waitScheData, settlementTypeMap.get(waitScheData.getPayScheData().getDraftSettleTypeId()), bankCodeList, bankNameList,ticketRulesMap,payRulesMap);
                if(balanceBook) {
                    balanceBookScheDataList.add(waitScheData);
                }
            } else if(DraftPayTypeEnum.DRAFTPAY.getValue().equals(draftPayMethod)) {
                selectPayBill(waitScheData, settlementTypeMap.get(waitScheData.getPayScheData().getDraftSettleTypeId()));
            }
        }

        // Second pass: each collected record takes at most one split bill whose available amount
        // exceeds its remaining difference.
        if(!balanceBookScheDataList.isEmpty()) {
            // Rules are completed first because the query and the matching read balancebookrule
            // and defaultsettletype from them.
            completeScheRule(balanceBookScheDataList);
            // 再对余额记账的进行记账
            Set<Long> lockedBillIdSet = billLockCache.getLockedBillIdSet();
            // One query serves all records; matchBookDraft then applies each record's own limits
            // to the shared result.
            DynamicObjectCollection draftBills = getBalanceBookDrafts(balanceBookScheDataList, lockedBillIdSet);
            if(draftBills.isEmpty()) {
                billLockCache.lock(selectedBillIdSet);
                return;
            }
            Map<Long, Set<Long>> billTypeAndSettleTypeMap = getCdmBillTypeAndSettleMap(draftBills);
            // A record with no matching bill keeps only the draft amount set in selectBill, and
            // its difference stays unbooked.
            for(WaitScheData bookScheData : balanceBookScheDataList) {
                List<DynamicObject> bookDrafts = draftBills.stream()
                    .filter(draft -> matchBookDraft(bookScheData, draft, billTypeAndSettleTypeMap, bankCodeMap, bankNameMap, lockedBillIdSet)).collect(Collectors.toList());
                if(bookDrafts.isEmpty()){
                    continue;
                }
                String balanceBookRule = bookScheData.getScheRule().getString("balancebookrule");
                // After sorting in the rule's balancebookrule order, only the first matching bill
                // is booked.
                bookDrafts.sort(getBookComparator(balanceBookRule));
                DynamicObject bookDraft = bookDrafts.get(0);
                PayScheCalcModel payScheData = bookScheData.getPayScheData();
                List<Long> draftBillIds = payScheData.getDraftBillIds();
                if(draftBillIds == null) {
                    draftBillIds = new ArrayList<>(1);
                    payScheData.setDraftBillIds(draftBillIds);
                }
                draftBillIds.add(bookDraft.getLong("id"));

                // The booked bill adds the remaining difference, not the bill's available amount,
                // to the draft amount. The budget was already reduced by that difference in
                // selectBill. For example, 700 already chosen plus a 300 difference gives 1000.
                BigDecimal oldDraftBillAmt = ObjectUtils.getIfNull(payScheData.getDraftBillAmt(), () -> BigDecimal.ZERO);
                BigDecimal newDraftBillAmt = oldDraftBillAmt.add(bookScheData.getBalance());
                payScheData.setDraftBillAmt(newDraftBillAmt);
                payScheData.setOldInitDraftInfo(false);
                payScheData.setSkipPropertyChange(true);

                // Adding the id here makes matchBookDraft exclude this bill for later records in
                // the loop.
                selectedBillIdSet.add(bookDraft.getLong("id"));
            }
        }

        // All bills chosen in this round, by both ordinary selection and booking, are locked under
        // the page's cache.
        billLockCache.lock(selectedBillIdSet);
    }

    /** 获取单据类型与结算方式对应关系 */
    private Map<Long, Set<Long>> getCdmBillTypeAndSettleMap(DynamicObjectCollection draftBills) {
        // Maps each bill type of the queried bills to the settlement type ids in its
        // settlementtypebd field; a bill type with no entries maps to an empty set.
        Set<Long> draftBillTypeIds = draftBills.stream().map(d -> d.getLong("draftbilltype.id")).collect(Collectors.toSet());
        QFilter[] billTypeFilters = new QFilter("id", "in", draftBillTypeIds).toArray();
        Map<Object, DynamicObject> cdmBilltypeMap = BusinessDataServiceHelper.loadFromCache("cdm_billtype",
            "id,settlementtypebd.fbasedataid.id", billTypeFilters);
        return cdmBilltypeMap.values().stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> {
            DynamicObjectCollection settlementtypeList = t.getDynamicObjectCollection("settlementtypebd");
            return settlementtypeList.stream().filter(Objects::nonNull).map(s -> s.getLong("fbasedataid.id")).collect(Collectors.toSet());
        }));
    }

    /** 补充排程处的记账规则参数 */
    private void completeScheRule(List<WaitScheData> balanceBookScheDataList) {
        // A rule is used as it is when it carries balancebookrule and its default settlement type
        // is either absent or carries settlementtype. All other rules are reloaded in full from
        // psd_queueticket_rule by id.
        Set<Long> ruleIds = balanceBookScheDataList.stream().map(b -> {
            DynamicObject rule = b.getScheRule();
            DynamicObject defaultsettletype = rule.getDynamicObject("defaultsettletype");
            if(rule.containsProperty("balancebookrule") && (defaultsettletype == null || defaultsettletype.containsProperty("settlementtype"))) {
                return null;
            }
            return rule.getLong("id");
        }).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        if(!ruleIds.isEmpty()) {
            Map<Object, DynamicObject> dbRuleMap = BusinessDataServiceHelper.loadFromCache(ruleIds.toArray(), "psd_queueticket_rule");
            for(WaitScheData waitScheData : balanceBookScheDataList) {
                DynamicObject scheRule = waitScheData.getScheRule();
                // A rule not found on reload leaves the record with the object it already has.
                DynamicObject dbRule = dbRuleMap.get(scheRule.getPkValue());
                if(dbRule != null) {
                    waitScheData.setScheRule(dbRule);
                }
            }
        }
    }

    /**
     * Builds the comparator for one BalanceBookType. amtFirst picks the leading key, amtReversed
     * sorts amounts high to low, and dateReversed sorts expiry dates late to early. Any type not
     * listed falls to early date first, then small amount first.
     */
    private Comparator<DynamicObject> getBookComparator(String balanceBookRule) {
        Comparator<DynamicObject> comparator;
        BalanceBookType balanceBookType = BalanceBookType.getBalanceBookType(balanceBookRule);
        switch (balanceBookType) {
            case AMT_BIG_DATE_LATEST:
                comparator = createComparator(true, true, true);
                break;
            case AMT_BIG_DATE_EARLY:
                comparator = createComparator(true, true, false);
                break;
            case AMT_SMALL_DATE_LATEST:
                comparator = createComparator(true, false, true);
                break;
            case AMT_SMALL_DATE_EARLY:
                comparator = createComparator(true, false, false);
                break;
            case DATE_LATEST_AMT_BIG:
                comparator = createComparator(false, true, true);
                break;
            case DATE_EARLY_AMT_BIG:
                comparator = createComparator(false, true, false);
                break;
            case DATE_LATEST_AMT_SMALL:
                comparator = createComparator(false, false, true);
                break;
            default:
                comparator = createComparator(false, false, false);
        }
        return comparator;
    }

    /**
     * Example: with (true, false, true), a bill of 300 sorts before one of 500, and of two bills
     * of 300 the later expiry sorts first.
     */
    private Comparator<DynamicObject> createComparator(boolean amtFirst, boolean amtReversed, boolean dateReversed) {
        Comparator<DynamicObject> amtComparator;
        if(amtReversed) {
            amtComparator = Comparator.comparing(d -> d.getBigDecimal("availableamount"), Comparator.reverseOrder());
        } else {
            amtComparator = Comparator.comparing(d -> d.getBigDecimal("availableamount"));
        }
        Comparator<DynamicObject> dateComparator;
        if(dateReversed) {
            dateComparator = Comparator.comparing(d -> d.getDate("draftbillexpiredate"), Comparator.reverseOrder());
        } else {
            dateComparator = Comparator.comparing(d -> d.getDate("draftbillexpiredate"));
        }
        if(amtFirst) {
            return amtComparator.thenComparing(dateComparator);
        }
        return dateComparator.thenComparing(amtComparator);
    }

    /**
     * Tests one queried bill against a balance-booking record. The checks run from settlement type
     * to bank, and the first failure rejects the bill.
     */
    private boolean matchBookDraft(WaitScheData waitScheData, DynamicObject draft, Map<Long, Set<Long>> billTypeAndSettleTypeMap,
                                   Map<Long, String> bankCodeMap, Map<Long, String> bankNameMap, Set<Long> lockedBillIdSet) {
        PayScheCalcModel payScheData = waitScheData.getPayScheData();
        DynamicObject scheRule = waitScheData.getScheRule();
        // 匹配结算方式
        Long settleTypeId = waitScheData.getPayScheData().getDraftSettleTypeId();
        DynamicObject defaultSettleType = scheRule.getDynamicObject("defaultsettletype");
        if(EmptyUtil.isNoEmpty(defaultSettleType)) {
            settleTypeId = defaultSettleType.getLong("id");
        }
        Set<Long> draftSettleTypes = billTypeAndSettleTypeMap.getOrDefault(draft.getLong("draftbilltype.id"), Collections.emptySet());
        if(!draftSettleTypes.contains(settleTypeId)) {
            return false;
        }

        // 匹配余额
        BigDecimal availableamount = draft.getBigDecimal("availableamount");
        // The bill must strictly exceed both the record's difference and the rule's floor, with
        // ObjectUtils.max ignoring a null floor. For example, a difference of 200 with a floor of
        // 500 needs more than 500, and a difference of 200 with no floor needs more than 200.
        BigDecimal limitamountfloor = ObjectUtils.max(waitScheData.getBalance(), scheRule.getBigDecimal("limitamountfloor"));
        boolean matchedBalance = availableamount.compareTo(limitamountfloor) > 0;
        if(!matchedBalance) {
            return false;
        }
        // limitamount is an inclusive ceiling applied only when set.
        BigDecimal limitamount = scheRule.getBigDecimal("limitamount");
        if(EmptyUtil.isNoEmpty(limitamount)) {
            boolean matchedLimitAmt = availableamount.compareTo(limitamount) <= 0;
            if(!matchedLimitAmt){
                return false;
            }
        }

        // 记账期间
        Date today = DateUtils.getCurrentDate();
        String bookbegin = scheRule.getString("bookbegin");
        if(EmptyUtil.isNoEmpty(bookbegin)){
            Date bookBeginDate = DateUtils.getNextMonth(today, Integer.parseInt(bookbegin));
            boolean matchedBookbegin = draft.getDate("draftbillexpiredate").compareTo(bookBeginDate) >= 0;
            if(!matchedBookbegin) {
                return false;
            }
        }
        String bookend = scheRule.getString("bookend");
        if(EmptyUtil.isNoEmpty(bookend)){
            Date bookendDate = DateUtils.getNextMonth(today, Integer.parseInt(bookend));
            boolean matchedBookend = draft.getDate("draftbillexpiredate").compareTo(bookendDate) <= 0;
            if(!matchedBookend) {
                return false;
            }
        }

        // 币种
        Long currency = payScheData.getCurrencyId();
        if(!Objects.equals(currency, draft.getLong("currency.id"))){
            return false;
        }

        //是否简单关联电票
        boolean simpleLinkBill = scheRule.getBoolean("simplelinkbill");
        // With simplelinkbill set, a bill qualifies only if its source is SOURCE_BEI, its account
        // is in eleTicAccountIds and its medium is DRAFT_MEDIUM.
        if(simpleLinkBill){
            // 数据源是否贝
            boolean isBei = SOURCE_BEI.equals(draft.getString("source"));
            // 收款账号是否是合作银行
            boolean isLink = eleTicAccountIds.contains(draft.getLong("bankaccount.id"));
            // 是否电票
            boolean iseleTic = DRAFT_MEDIUM.equals(draft.getString("draftbilltype.billmedium"));
            if(!isBei || !isLink || !iseleTic){
                return false;
            }
        }
        // 已排程锁定的票据(一起产生付款排程的记录不能选同一张票)
        lockedBillIdSet.addAll(selectedBillIdSet);
        if(lockedBillIdSet.contains(draft.getLong("id"))) {
            return false;
        }

        // 收款银行
        List<Long> limitbankIds = payScheData.getLimitbankIdsNoError();
        if(!limitbankIds.isEmpty()) {
            List<String> bankCodeList = new ArrayList<>();
            List<String> bankNameList = new ArrayList<>();
            for (Long bankId : limitbankIds) {
                String typeCode = bankCodeMap.get(bankId);
                if (typeCode != null) {
                    if (isTypeNameRange(typeCode)) {
                        String bankName = bankNameMap.get(bankId);
                        if (StringUtils.isNotEmpty(bankName)) {
                            bankNameList.add(bankName);
                        }
                    } else {
                        bankCodeList.add(typeCode);
                    }
                }
            }
            String accepterbankno = draft.getString("accepterbankno");
            String accepterbankname = draft.getString("accepterbank.name");
            boolean codeMatch = !bankCodeList.isEmpty() && EmptyUtil.isNoEmpty(accepterbankno) &&
                bankCodeList.stream().anyMatch(t -> accepterbankno.startsWith(t));
            boolean nameMatch = !bankNameList.isEmpty() && StringUtils.isNotEmpty(accepterbankname) &&
                bankNameList.stream().anyMatch(t -> accepterbankname.startsWith(t));
            if (!codeMatch && !nameMatch) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one query covering all balance-booking records. Its bounds are the loosest of them,
     * and matchBookDraft then applies each record's own values.
     */
    private DynamicObjectCollection getBalanceBookDrafts(List<WaitScheData> balanceBookScheDataList, Set<Long> lockedBillIdSet) {
        // Each record contributes its rule's default settlement type if set, otherwise its draft
        // settle type. With none at all, an empty collection is returned without querying.
        Set<Long> settlementIdSet = new HashSet<>(balanceBookScheDataList.size());
        for(WaitScheData bookWaitScheData : balanceBookScheDataList) {
            DynamicObject scheRule = bookWaitScheData.getScheRule();
            DynamicObject defaultSettleType = scheRule.getDynamicObject("defaultsettletype");
            if(EmptyUtil.isNoEmpty(defaultSettleType)) {
                settlementIdSet.add(defaultSettleType.getLong("id"));
                continue;
            }
            Long draftSettleTypeId = bookWaitScheData.getPayScheData().getDraftSettleTypeId();
            if(EmptyUtil.isNoEmpty(draftSettleTypeId)) {
                settlementIdSet.add(draftSettleTypeId);
            }
        }
        if(settlementIdSet.isEmpty()) {
            return new DynamicObjectCollection();
        }
        // Bill types are derived from the settlement types and narrow the provider's base filters
        // for the organisation.
        List<Object> cdmBillTypeIds = PayScheHelper.batchGetBillTypeIdList(settlementIdSet);
        List<QFilter> billFilterList = DraftBillProvider.getInstance().getBillFilterList(orgId , cdmBillTypeIds);
        List<DynamicObject> draftRuleList = balanceBookScheDataList.stream().map(WaitScheData::getScheRule).collect(Collectors.toList());
        // The lower bound is the larger of the smallest difference and the smallest floor (none
        // counts as 0), and the upper bound is the largest ceiling, dropped when a rule has none.
        // For example, differences 100 and 300, floors 50 and 200, and ceilings 800 and 900 give
        // an available amount above 100 and at most 900; ceilings 800 and none give no upper bound.
        BigDecimal minBalance = balanceBookScheDataList.stream().map(WaitScheData::getBalance).min(BigDecimal::compareTo).orElse(BigDecimal.ZERO);
        Optional<BigDecimal> limitamountOp = draftRuleList.stream().map(r -> r.getBigDecimal("limitamount")).filter(EmptyUtil::isNoEmpty).max(BigDecimal::compareTo)
            .filter(l -> draftRuleList.stream().allMatch(r -> EmptyUtil.isNoEmpty(r.getBigDecimal("limitamount"))));
        BigDecimal minLimitAmountFloor = draftRuleList.stream().map(r -> r.getBigDecimal("limitamountfloor")).map(f -> ObjectUtils.defaultIfNull(f, BigDecimal.ZERO)).min(BigDecimal::compareTo).orElse(BigDecimal.ZERO);
        QFilter amtFilter = new QFilter("availableamount", ">", minBalance.max(minLimitAmountFloor));
        limitamountOp.ifPresent(limitamount -> amtFilter.and("availableamount", "<=", limitamount));
        Set<Long> currencyIds = balanceBookScheDataList.stream().map(b -> b.getPayScheData().getCurrencyId()).collect(Collectors.toSet());
        QFilter currencyFilter = new QFilter("currency","in",currencyIds);
        // Only bills whose issplit equals "1" are considered.
        QFilter splitFilter = new QFilter("issplit","=","1");

        List<QFilter> filters = new ArrayList<>(5);
        filters.addAll(billFilterList);
        filters.add(amtFilter);
        filters.add(currencyFilter);
        filters.add(splitFilter);
        // 排除已锁定和本次已选的票据
        lockedBillIdSet.addAll(selectedBillIdSet);
        if(EmptyUtil.isNoEmpty(lockedBillIdSet)) {
            QFilter idFilter = new QFilter("id", "not in", lockedBillIdSet);
            filters.add(idFilter);
        }

        return QueryServiceHelper.query("cdm_receivablebill",
            "id,draftbillexpiredate,availableamount,accepterbankno,accepterbank.name," +
                "draftbilltype.id,currency.id,isendorsepay,locksourcebillid,draftbilltype.billmedium,bankaccount.id, source",
            filters.toArray(new QFilter[0]));
    }

    /** 选票 */
    private boolean selectBill(WaitScheData waitScheData, String settlementType, List<String> bankCodeList, List<String> bankNameList,
                               Map<Object, DynamicObject> ticketRulesMap, Map<Object, DynamicObject> payRulesMap) {
        PayScheCalcModel payScheCalcModel = waitScheData.getPayScheData();
        // The target is the record amount capped by the remaining budget: an amount of 500 with a
        // budget of 300 gives 300.
        BigDecimal amt = getCanSelectAmt(waitScheData.getAmount());
        DynamicObject rule = waitScheData.getScheRule();
        //选票普通规则
        String primeRule = rule.getString("primerule");
        //选票差额规则
        String balanceRule = rule.getString("balancerule");
        BigDecimal limitAmountFloor = rule.getBigDecimal("limitamountfloor");
        BigDecimal limitAmount = rule.getBigDecimal("limitamount");

        // 记账参数
        String beginDateStr = rule.getString("bookbegin");
        boolean haveBegin = StringUtils.isNotEmpty(beginDateStr);
        // Begin and end dates are month offsets from now, truncated to the day. Without a value
        // the offset is 0, but the matching flag turns that side of the check off.
        Date beginDate = DateUtils.truncateDate(DateUtils.getNextMonth(new Date(), haveBegin ? Integer.parseInt(beginDateStr) : 0));
        String endDateStr = rule.getString("bookend");
        boolean haveEnd = StringUtils.isNotEmpty(endDateStr);
        Date endDate = DateUtils.truncateDate(DateUtils.getNextMonth(new Date(), haveEnd ? Integer.parseInt(endDateStr) : 0));
        DynamicObject settleType = rule.getDynamicObject("defaultsettletype");
        // A default settle type on the rule also requires the bill's settlement type list to
        // contain it.
        Long settleTypeId = (settleType != null && EmptyUtil.isNoEmpty(settleType)) ? Long.valueOf(settleType.getLong("id")) : null;

        //是否简单关联电票
        boolean simpleLinkBill = rule.getBoolean("simplelinkbill");
        Set<DraftBillCoreData> billDataSet;
        if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
            billDataSet = bankBills.stream().filter(o -> {
                // A null or zero limit or floor counts as unset; otherwise the ceiling is
                // inclusive and the floor strict. A bill without a date is treated as dated today.
                // A bill must also be positive, no larger than the target, in the record's
                // currency, and either unlocked or locked by one of this round's records.
                boolean limitMatch = limitAmount == null || BigDecimal.ZERO.compareTo(limitAmount) == 0 || o.getAvaliableAmount().compareTo(limitAmount) <= 0;
                boolean limitMatchFloor = limitAmountFloor == null || BigDecimal.ZERO.compareTo(limitAmountFloor) == 0 || o.getAvaliableAmount().compareTo(limitAmountFloor) > 0;
                Date date = o.getDate();
                if (date == null) {
                    date = new Date();
                }
                date = DateUtils.truncateDate(date);
                boolean beginDateMatch = !haveBegin || date.compareTo(beginDate) >= 0;
                boolean endDateMatch = !haveEnd || date.compareTo(endDate) <= 0;

                boolean amtMatched = o.getAvaliableAmount().compareTo(amt) <= 0 && BigDecimal.ZERO.compareTo(o.getAvaliableAmount()) < 0;
                // 收款银行
                boolean bankMatch = matchAcceptBank(o, bankCodeList, bankNameList);
                Long currencyId = o.getCurrencyId();
                boolean currencyMatch = currencyId.equals(waitScheData.getPayScheData().getCurrencyId());
                boolean unLockOrCurrLock = !o.isLocked() || curScheIdSet.contains(o.getLockSourceId());

                Set<Long> settleTypeIds = o.getSettleTypeIdLst();
                // A missing settlement type list counts as empty, so when a default settle type is
                // set such a bill is rejected.
                if (settleTypeIds == null) {
                    settleTypeIds = new HashSet<>(2);
                }
                boolean fitSimpleLinkBill = true;
                if (simpleLinkBill) {
                    // 数据源是否贝
                    boolean isBei = SOURCE_BEI.equals(o.getSourceSys());
                    // 收款账号是否是合作银行
                    boolean isLink = eleTicAccountIds.contains(o.getBankAccountId());
                    // 是否电票
                    boolean iseleTic = DRAFT_MEDIUM.equals(o.getBillMedium());
                    fitSimpleLinkBill = isBei && isLink && iseleTic;
                }
                if (settleTypeId != null) {
                    boolean isSameSettleType = settleTypeIds.contains(settleTypeId);
                    return limitMatch && limitMatchFloor && beginDateMatch && endDateMatch && amtMatched && bankMatch &&
                            currencyMatch && unLockOrCurrLock && isSameSettleType && fitSimpleLinkBill;
                }
                return limitMatch && limitMatchFloor && beginDateMatch && endDateMatch && amtMatched && bankMatch &&
                        currencyMatch && unLockOrCurrLock && fitSimpleLinkBill;
            }).collect(Collectors.toSet());
            //处理结算方式
            dealLinkSettlementData(billDataSet, payScheCalcModel);
        } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
            billDataSet = bizBills.stream().filter(o -> {
                boolean limitMatch = limitAmount == null || BigDecimal.ZERO.compareTo(limitAmount) == 0 || o.getAvaliableAmount().compareTo(limitAmount) <= 0;
                boolean limitMatchFloor = limitAmountFloor == null || BigDecimal.ZERO.compareTo(limitAmountFloor) == 0 || o.getAvaliableAmount().compareTo(limitAmountFloor) > 0;

                Date date = o.getDate();
                if (date == null) {
                    date = new Date();
                }
                date = DateUtils.truncateDate(date);
                boolean beginDateMatch = !haveBegin || date.compareTo(beginDate) >= 0;
                boolean endDateMatch = !haveEnd || date.compareTo(endDate) <= 0;

                boolean amtMatched = o.getAvaliableAmount().compareTo(amt) <= 0 && BigDecimal.ZERO.compareTo(o.getAvaliableAmount()) < 0;

                Long currencyId = o.getCurrencyId();
                if (currencyId == null) {
                    return false;
                }

                boolean currencyMatch = currencyId.equals(waitScheData.getPayScheData().getCurrencyId());
                boolean unLockOrCurrLock = !o.isLocked() || curScheIdSet.contains(o.getLockSourceId());

                Set<Long> settleTypeIds = o.getSettleTypeIdLst();
                if (settleTypeIds == null) {
                    settleTypeIds = new HashSet<>(2);
                }
                //是否简单关联电票数据匹配
                boolean fitSimpleLinkBill = true;
                if (simpleLinkBill) {
                    boolean isBei = SOURCE_BEI.equals(o.getSourceSys());
                    boolean isLink = eleTicAccountIds.contains(o.getBankAccountId());
                    boolean iseleTic = DRAFT_MEDIUM.equals(o.getBillMedium());
                    fitSimpleLinkBill = isBei && isLink && iseleTic;
                }
                if (settleTypeId != null) {
                    boolean isSameSettleType = settleTypeIds.contains(settleTypeId);
                    return limitMatch && limitMatchFloor && beginDateMatch && endDateMatch && amtMatched && currencyMatch && unLockOrCurrLock && isSameSettleType && fitSimpleLinkBill;
                }
                return limitMatch && limitMatchFloor && beginDateMatch && endDateMatch && amtMatched && currencyMatch && unLockOrCurrLock && fitSimpleLinkBill;
            }).collect(Collectors.toSet());
            //处理结算方式
            dealLinkSettlementData(billDataSet, payScheCalcModel);
        } else {
            // Any other settlement type, including null, selects nothing and leaves the record
            // untouched.
            return false;
        }

        // 二开扩展
        PluginProxy<IPayScheduleSelectBill> pluginProxy = PluginProxy.create(IPayScheduleSelectBill.class, "kd.sdk.tmc.psd.extpoint.IPayScheduleSelectBill.selectBills");
        Set<DraftBillCoreData> finalBillDataSet = billDataSet;
        List<Set<Long>> result = pluginProxy.callReplace((plugin) ->
            plugin.selectBills(createSelectBillParam(payScheCalcModel, finalBillDataSet)));
        logger.info("[付款排程选票规则选票二开扩展]处理结果：{}", result);
        if(EmptyUtil.isNoEmpty(result)) {
            if (result.get(0) != null) {
                Set<Long> filterBillIds = result.get(0);
                if (filterBillIds.size() > 0) {
                    billDataSet = DraftBillProvider.getInstance().getDraftBills(Collections.singletonList(new QFilter("id", "in", filterBillIds)));
                } else {
                    billDataSet = new HashSet<>(8);
                }
            }
        }

        //是否选择关联电票
        boolean isSelectLinkBills = rule.getBoolean("issellinkedbills");
        if (isSelectLinkBills) {
            //数据源是贝
            List<DraftBillCoreData> linkedBills = billDataSet.stream().filter(o -> SOURCE_BEI.equals(o.getSourceSys())).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(linkedBills)) {
                billDataSet.clear();
                billDataSet.addAll(linkedBills);
            }
        } else {
            //数据源不是贝
            List<DraftBillCoreData> nonLinkedBills = billDataSet.stream().filter(o -> !SOURCE_BEI.equals(o.getSourceSys())).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(nonLinkedBills)) {
                billDataSet.clear();
                billDataSet.addAll(nonLinkedBills);
            }
        }
        List<DraftBillCoreData> sortedBillList;

        // AMOUNT sorts by available amount, high first, and breaks ties by date: late first when
        // isdatepriority is set, early first otherwise. DATE sorts by date, late first, and breaks
        // ties by amount: high first when isamtpriority is set, low first otherwise. Any other
        // primerule is rejected.
        if (BillRulePrimeEnum.AMOUNT.getValue().equals(primeRule)) {
            sortedBillList = new ArrayList<>(billDataSet);
            if (rule.getBoolean("isdatepriority")) {
                //日期优先
                sortedBillList.sort(Comparator.comparing(DraftBillCoreData::getAvaliableAmount, Comparator.reverseOrder())
                    .thenComparing(DraftBillCoreData::getDate, Comparator.reverseOrder()));
            } else {
                sortedBillList.sort(Comparator.comparing(DraftBillCoreData::getAvaliableAmount, Comparator.reverseOrder())
                    .thenComparing(DraftBillCoreData::getDate));
            }
        } else if (BillRulePrimeEnum.DATE.getValue().equals(primeRule)) {
            sortedBillList = new ArrayList<>(billDataSet);
            if (rule.getBoolean("isamtpriority")) {
                //金额优先
                sortedBillList.sort(Comparator.comparing(DraftBillCoreData::getDate, Comparator.reverseOrder())
                    .thenComparing(DraftBillCoreData::getAvaliableAmount, Comparator.reverseOrder()));
            } else {
                sortedBillList.sort(Comparator.comparing(DraftBillCoreData::getDate, Comparator.reverseOrder())
                    .thenComparing(DraftBillCoreData::getAvaliableAmount));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("自动选票规则不支持。", "AutoPayScheBillExecutor_2", "tmc-psd-business", new Object[0]));
        }

        // Greedy fill: each bill no larger than the remaining balance is taken, and the loop stops
        // once the balance is zero or smaller than the smallest candidate. For example, a target
        // of 1000 with bills 600, 500, 300 and 100 takes 600, skips 500, takes 300 and 100, and
        // ends at 0. With bills 600 and 500 it takes 600 and stops with 400 left.
        BigDecimal balance = amt;
        BigDecimal minAmt = sortedBillList.stream().map(DraftBillCoreData::getAvaliableAmount).min(BigDecimal::compareTo)
            .orElseGet(() -> BigDecimal.ZERO);

        Set<DraftBillCoreData> currSelectBillSet = new HashSet<>();
        for(DraftBillCoreData billData : sortedBillList) {
            BigDecimal billAmt = billData.getAvaliableAmount();
            if (billAmt.compareTo(balance) <= 0) {
                currSelectBillSet.add(billData);
                balance = balance.subtract(billAmt);
            }
            if (BigDecimal.ZERO.compareTo(balance) == 0 || minAmt.compareTo(balance) > 0) {
                break;
            }
        }
        // A positive maxamount caps the leftover. If the leftover exceeds it, the method returns
        // before anything is recorded: the record keeps no bills, the budget is unchanged and no
        // remainder rule is applied.
        BigDecimal maxamount = rule.getBigDecimal("maxamount");
        if(maxamount != null && maxamount.compareTo(BigDecimal.ZERO) != 0 && balance.compareTo(maxamount) > 0) {
            // 剩余差额超过上限金额，不进行后续处理
            return false;
        }

        // The draft amount is the sum the chosen bills cover, and it is taken off the budget
        // before any remainder handling.
        payScheCalcModel.setDraftBillIds(currSelectBillSet.stream().map(DraftBillCoreData::getId).collect(Collectors.toList()));
        payScheCalcModel.setDraftBillAmt(amt.subtract(balance));
        subtractAmt(payScheCalcModel.getDraftBillAmt());

        // Chosen bills leave their candidate set so later records cannot pick them again.
        if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
            bankBills.removeAll(currSelectBillSet);
        } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
            bizBills.removeAll(currSelectBillSet);
        }
        selectedBillIdSet.addAll(currSelectBillSet.stream().map(DraftBillCoreData::getId).collect(Collectors.toSet()));
        // If a chosen bill lists the record's draft settle type, that type is recorded so
        // dealLinkSettlementData can withhold ordinary bills from later records of the same type.
        currSelectBillSet.stream().filter(Objects::nonNull).forEach(o -> {
            //资金计划关联结算方式单据的结算方式放到定制的list
            Set<Long> settleTypeIdLst = o.getSettleTypeIdLst();
            if (settleTypeIdLst != null && settleTypeIdLst.contains(payScheCalcModel.getDraftSettleTypeId())) {
                selectLinkSettlementIds.add(payScheCalcModel.getDraftSettleTypeId());
            }
        });

        // 处理选票差额
        if(balance.compareTo(BigDecimal.ZERO) > 0) {
            if(BillRuleBalanceEnum.NEW_BILL.getValue().equals(balanceRule)) {
                DynamicObject ticketRule = rule.getDynamicObject("scheticketrule");
                if(EmptyUtil.isNoEmpty(ticketRule)){
                    waitScheData.setNeedDoBillSche(true);
                    waitScheData.setBalance(balance);
                    waitScheData.setScheRule(ticketRulesMap.get(ticketRule.getPkValue()));
                    subtractAmt(balance);
                }
            } else if(BillRuleBalanceEnum.TRANS_FUND.getValue().equals(balanceRule)) {
                DynamicObject payrule = rule.getDynamicObject("schepayrule");
                if(EmptyUtil.isEmpty(payrule)) {
                    // 差额直接计入排程金额
                    payScheCalcModel.setScheAmt(payScheCalcModel.getScheAmt().add(balance));
                    subtractAmt(balance);
                } else {
                    waitScheData.setNeedDoFundSche(true);
                    waitScheData.setBalance(balance);
                    waitScheData.setScheRule(payRulesMap.get(payrule.getPkValue()));
                }
            } else if(BillRuleBalanceEnum.IGNORE.getValue().equals(balanceRule)) {
                // 忽略，不进行下一步处理
            } else if(BillRuleBalanceEnum.BALANCE_BOOK.getValue().equals(balanceRule)) {
                waitScheData.setBalance(balance);
                subtractAmt(balance);
                return true;
            } else {
                throw new KDBizException(ResManager.loadKDString("排票差额处理不支持。", "AutoPayScheBillExecutor_3", "tmc-psd-business", new Object[0]));
            }
        }

        return false;
    }

    /** 构造选票二开扩展参数 */
    private SelectBillParam createSelectBillParam(PayScheCalcModel payScheCalcModel, Set<DraftBillCoreData> billDataSet) {
        PayScheduleInfo payScheduleInfo = transCalcModelToPayScheduleInfo(payScheCalcModel);
        SelectBillParam param = new SelectBillParam(payScheduleInfo);
        List<PayScheCalcModel> mergeScheduleList = payScheCalcModel.getMergeScheduleList();
        if(EmptyUtil.isNoEmpty(mergeScheduleList)) {
            param.setMergeScheduleList(mergeScheduleList.stream().map(this::transCalcModelToPayScheduleInfo)
                .collect(Collectors.toList()));
        }
        param.setSelectBillIds(billDataSet.stream().map(DraftBillCoreData::getId).collect(Collectors.toSet()));
        return param;
    }

    /**
     * 记录从排程核心模型{@link PayScheCalcModel}转换成排程信息实体{@link PayScheduleInfo}
     * */
    public PayScheduleInfo transCalcModelToPayScheduleInfo(PayScheCalcModel payScheCalcModel){
        Map<String, PaySchedulePropVal> dataMap = new HashMap<>(10);
        PayScheduleInfo payScheduleInfo = new PayScheduleInfo(dataMap);
        payScheCalcModel.getDataMap().forEach((k,v)->{
            PaySchedulePropVal propVal = new PaySchedulePropVal();
            propVal.setScheCalcProp(v.getScheCalcProp());
            propVal.setScheProp(v.getScheProp());
            propVal.setData(v.getData());
            dataMap.put(k,propVal);
        });
        return payScheduleInfo;
    }

    /** 选择付款计划（根据收款方、币种） */
    private void selectPayBill(WaitScheData waitScheData, String settlementType) {
        PayScheCalcModel payScheCalcModel = waitScheData.getPayScheData();
        BigDecimal amt = getCanSelectAmt(waitScheData.getAmount());
        DynamicObject rule = waitScheData.getScheRule();
        // Without ispayselectbook, or in one-key scheduling, no bills are chosen: the whole target
        // becomes the draft amount and is taken off the budget.
        if (!rule.getBoolean("ispayselectbook") ||
            (rule.getBoolean("ispayselectbook") && oneKeySche)) {
            logger.info("开票付款选票未开启");
            waitScheData.getPayScheData().setDraftBillAmt(amt);
            subtractAmt(amt);
            return;
        }

        Set<DraftBillCoreData> billDataSet;
        if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
            billDataSet = bankPayBills.stream().filter(o -> {
                String recName = o.getRecName();
                boolean recNameMatch = recName.equals(waitScheData.getPayScheData().getPayeeName());
                Long currencyId = o.getCurrencyId();
                boolean currencyMatch = currencyId.equals(waitScheData.getPayScheData().getCurrencyId());
                boolean unLockOrCurrLock = !o.isLocked() || curScheIdSet.contains(o.getLockSourceId());
                return recNameMatch && currencyMatch && unLockOrCurrLock;
            }).collect(Collectors.toSet());
            //处理结算方式
            dealLinkSettlementData(billDataSet, payScheCalcModel);

        }else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
            billDataSet = bizPayBills.stream().filter(o -> {
                String recName = o.getRecName();
                boolean recNameMatch = recName.equals(waitScheData.getPayScheData().getPayeeName());
                Long currencyId = o.getCurrencyId();
                boolean currencyMatch = currencyId.equals(waitScheData.getPayScheData().getCurrencyId());
                boolean unLockOrCurrLock = !o.isLocked() || curScheIdSet.contains(o.getLockSourceId());
                return recNameMatch && currencyMatch && unLockOrCurrLock;
            }).collect(Collectors.toSet());
            dealLinkSettlementData(billDataSet, payScheCalcModel);
        } else {
            return;
        }
        // With no candidates the method returns, recording nothing and leaving the budget
        // unchanged.
        if(billDataSet.isEmpty()) {
            return;
        }
        List<DraftBillCoreData> sortedBillList = new ArrayList<>(billDataSet);
        // Uses the same greedy fill as selectBill, over amounts sorted high to low. For example, a
        // target of 1000 with plans 700 and 400 takes 700, stops with 300 left and records
        // nothing. With plans 700 and 300 it takes both and ends at 0.
        sortedBillList.sort(Comparator.comparing(DraftBillCoreData::getAvaliableAmount).reversed());

        BigDecimal balance = amt;
        BigDecimal minAmt = sortedBillList.stream().map(DraftBillCoreData::getAvaliableAmount).min(BigDecimal::compareTo)
                .orElseGet(() -> BigDecimal.ZERO);

        Set<DraftBillCoreData> currSelectBillSet = new HashSet<>();
        for(DraftBillCoreData billData : sortedBillList) {
            BigDecimal billAmt = billData.getAvaliableAmount();
            if (billAmt.compareTo(balance) <= 0) {
                currSelectBillSet.add(billData);
                balance = balance.subtract(billAmt);
            }
            if (BigDecimal.ZERO.compareTo(balance) == 0 || minAmt.compareTo(balance) > 0) {
                break;
            }
        }
        if(balance.compareTo(BigDecimal.ZERO) != 0) {
            // 开票付款选票，必须全额选足
            return;
        }
        // Only a full match reaches this point, so the draft amount always equals the target here.
        payScheCalcModel.setDraftBillIds(currSelectBillSet.stream().map(DraftBillCoreData::getId).collect(Collectors.toList()));
        payScheCalcModel.setDraftBillAmt(amt.subtract(balance));
        subtractAmt(payScheCalcModel.getDraftBillAmt());

        if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
            bankPayBills.removeAll(currSelectBillSet);
        } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
            bizPayBills.removeAll(currSelectBillSet);
        }
        selectedBillIdSet.addAll(currSelectBillSet.stream().map(DraftBillCoreData::getId).collect(Collectors.toSet()));

        currSelectBillSet.stream().filter(Objects::nonNull).forEach(o -> {
            //资金计划关联结算方式单据的结算方式放到定制的list
            Set<Long> settleTypeIdLst = o.getSettleTypeIdLst();
            if (settleTypeIdLst != null && settleTypeIdLst.contains(payScheCalcModel.getDraftSettleTypeId())) {
                selectLinkSettlementIds.add(payScheCalcModel.getDraftSettleTypeId());
            }
        });
    }

    /** 减少可用资金总额 */
    private void subtractAmt(BigDecimal amt) {
        // A null budget stays null, so an uncapped round stays uncapped.
        if(totalAmt != null) {
            totalAmt = totalAmt.subtract(amt);
        }
    }

    /** 是否可以继续选票 */
    private boolean canContinueSelectBill() {
        // True while there is no budget or a positive budget remains.
        return totalAmt == null || totalAmt.compareTo(BigDecimal.ZERO) > 0;
    }

    /** 获取可选金额 */
    private BigDecimal getCanSelectAmt(BigDecimal amt) {
        return totalAmt == null ? amt : amt.min(totalAmt);
    }


    /**
     * 处理结算方式
     * @param billDataSet 需要内部过滤的记录
     * @param payScheCalcModel 计算模型
     */
    private void dealLinkSettlementData(Set<DraftBillCoreData> billDataSet, PayScheCalcModel payScheCalcModel) {
        // Narrows the candidates in place. Bills whose settlement type list contains the record's
        // draft settle type are preferred. If there are none, the set is emptied when that type
        // has already been served by a linked bill, and left as it is otherwise. A null or empty
        // set is not touched.
        if (null != billDataSet && 0 != billDataSet.size()) {
            //过滤关联结算方式单据
            Set<DraftBillCoreData> linkSettleTypeBills = billDataSet.stream().filter(Objects::nonNull).filter(o -> {
                Set<Long> settleTypeList = o.getSettleTypeIdLst();
                if (null == settleTypeList || settleTypeList.size() == 0) {
                    return false;
                }
                return settleTypeList.contains(payScheCalcModel.getDraftSettleTypeId());
            }).collect(Collectors.toSet());

            //判断是否需要选关联结算方式单据
            if (null != linkSettleTypeBills && linkSettleTypeBills.size() > 0) {
                billDataSet.clear();
                billDataSet.addAll(linkSettleTypeBills);
            } else {
                //如果已经选过了，则符合普通规则结果的都不要了
                if (selectLinkSettlementIds.contains(payScheCalcModel.getDraftSettleTypeId())) {
                    billDataSet.clear();
                }
            }
        }
    }

    // 匹配规则中的承兑银行信息
    private boolean matchAcceptBank(DraftBillCoreData billData, List<String> bankCodeList, List<String> bankNameList) {
        // No limit banks means no bank restriction.
        if (CollectionUtils.isEmpty(bankCodeList) && CollectionUtils.isEmpty(bankNameList)) {
            return true;
        }

        // Matching is by prefix, and a hit on either code or name is enough. For example, a bill
        // code "ABC123" matches a listed "ABC".
        boolean codeMatch = !CollectionUtils.isEmpty(bankCodeList) && StringUtils.isNotEmpty(billData.getBankCode()) &&
            bankCodeList.stream().anyMatch(t -> billData.getBankCode().startsWith(t));

        boolean nameMatch = !CollectionUtils.isEmpty(bankNameList) && StringUtils.isNotEmpty(billData.getBankName()) &&
            bankNameList.stream().anyMatch(t -> billData.getBankName().startsWith(t));

        return codeMatch || nameMatch;
    }

    /** 检查字符串是否在数字范围内 */
    private boolean isTypeNameRange(String typeCode) {
        // For example, "350" gives true and "102" gives false. A non-numeric code such as "3A"
        // also gives false, so that bank is matched by code.
        if (StringUtils.isEmpty(typeCode)) {
            return false;
        }
        try {
            int code = Integer.parseInt(typeCode);
            return code >=TYPE_NAME_RANGE_MIN && code <= TYPE_NAME_RANGE_MAX;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
