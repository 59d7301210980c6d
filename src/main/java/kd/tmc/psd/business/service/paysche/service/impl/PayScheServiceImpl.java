/*
 * Splits PayScheCalcModel rows and auto-schedules them in one step. In split mode,
 * createSplitOriginData stores a copy of the source under its schedule id in splitDataMap, each
 * split call adds a new row with a fresh id under the same key, and removeSplitData drops rows;
 * split, fund and draft must be set before those calls. autoScheduleByOneKey picks a rule for each
 * row and then runs AutoPayScheBillExecutor in rounds over the rows that have a ticket rule,
 * adding up the drafts picked in each round and rebuilding the row's draft entries. Any balance
 * left for fund scheduling goes to doFundSche, which also fills default field values and a default
 * account.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.bean.PayScheParam;
import kd.tmc.psd.business.service.paysche.IPayScheService;
import kd.tmc.psd.business.service.paysche.autosche.AutoScheDataCreator;
import kd.tmc.psd.business.service.paysche.autosche.bill.AutoPayScheBillExecutor;
import kd.tmc.psd.business.service.paysche.autosche.data.WaitScheData;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;
import kd.tmc.psd.business.service.paysche.data.calc.PaySchePropVal;
import kd.tmc.psd.common.enums.DefaultProposalEnum;

/**
 * 付款排程服务
 */
public class PayScheServiceImpl implements IPayScheService {

    /**
     * Entity name used both to read the current account type and to write it back.
     */
    private static final String ACCOUNT_CASH = "cas_accountcash";
    private static final String ACCOUNT_BANK = "bd_accountbanks";

    /** 付款单ID -> 其合并排程的排程单所用的自动排程规则 */
    private final Map<Long, DynamicObject> defaultRules;

    //拆分模式
    private boolean split;
    //拆分为资金支付段
    private boolean fund;
    //拆分至票据支付段
    private boolean draft;
    /** 拆分源单ID -> 拆分页面上由它得到的行（源单副本和拆出的行） */
    private final Map<Long, List<PayScheCalcModel>> splitDataMap = new HashMap<>(16);

    public PayScheServiceImpl(Map<Long, DynamicObject> defaultRules) {
        // Stored as given, without a copy.
        this.defaultRules = defaultRules;
    }

    @Override
    public void setSplit(boolean split) {
        this.split = split;
    }

    @Override
    public void setFund(boolean fund) {
        this.fund = fund;
    }

    @Override
    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    /**
     * 拆分源单副本：与源单同一排程单ID，作为拆分页面的第一行
     */
    @Override
    public PayScheProcessResult<PayScheCalcModel> createSplitOriginData(PayScheCalcModel originData) {
        PayScheProcessResult<PayScheCalcModel> result = new PayScheProcessResult<>();
        // Split mode must be switched on first; otherwise only an error message comes back and
        // splitDataMap is left unchanged.
        if (!split) {
            result.addErrorMessage(ResManager.loadKDString("非拆分模式，无法拆分。", "PayScheServiceImpl_split_0", "tmc-psd-business"));
            return result;
        }
        PayScheCalcModel originCopy = copyCalcModel(originData);
        // The draft list is copied, but its PayScheDraftInfo objects are shared with the source.
        originCopy.setPayScheDraftInfos(new ArrayList<>(originData.getPayScheDraftInfos()));
        List<PayScheCalcModel> splitDataList = new ArrayList<>();
        splitDataList.add(originCopy);
        // put replaces any rows already recorded for this source, so a new split session starts
        // from this copy alone.
        splitDataMap.put(originData.getScheId(), splitDataList);
        result.setResult(originCopy);
        return result;
    }

    /**
     * 默认拆分金额：源单申请金额减去拆分页面上由它得到的各行的申请金额
     */
    @Override
    public PayScheProcessResult<PayScheCalcModel> split(PayScheCalcModel originData) {
        // The source's copy is in the map, so the default amount is what no row covers yet. For
        // example, a source of 1000 whose copy was cut to 600, with one split of 300, gives 1000 -
        // 600 - 300 = 100. When nothing is recorded, the whole apply amount is used.
        BigDecimal splitAmt = originData.getApplyAmt();
        for (PayScheCalcModel splitData : splitDataMap.getOrDefault(originData.getScheId(), Collections.emptyList())) {
            splitAmt = splitAmt.subtract(splitData.getApplyAmt());
        }
        return split(originData, splitAmt);
    }

    /**
     * 拆出新行：新的排程单ID，申请金额为拆分金额，不带源单的票据；资金支付段全额排款，票据支付段全额排票，否则全额为余额
     */
    @Override
    public PayScheProcessResult<PayScheCalcModel> split(PayScheCalcModel originData, BigDecimal splitAmt) {
        PayScheProcessResult<PayScheCalcModel> result = new PayScheProcessResult<>();
        if (!split) {
            result.addErrorMessage(ResManager.loadKDString("非拆分模式，无法拆分。", "PayScheServiceImpl_split_0", "tmc-psd-business"));
            return result;
        }
        PayScheCalcModel splitData = copyCalcModel(originData);
        // A new id from t_psd_schedulebill keeps the split row distinct from its source.
        splitData.setScheId(DB.genLongId("t_psd_schedulebill"));
        splitData.setApplyAmt(splitAmt);
        // Fund takes priority over draft. With fund set, the schedule amount is splitAmt and the
        // draft amount is 0; with only draft set, the draft amount is splitAmt; with neither set,
        // both are 0 and the whole splitAmt stays as balance.
        splitData.setScheAmt(fund ? splitAmt : BigDecimal.ZERO);
        splitData.setDraftBillAmt(!fund && draft ? splitAmt : BigDecimal.ZERO);
        // The copy carries no draft ids, and because copyCalcModel does not copy draft rows, its
        // draft list is empty too.
        splitData.setDraftBillIds(null);
        splitData.reCalcBalance(null);
        // computeIfAbsent lets split work without createSplitOriginData, but the list then holds
        // no copy of the source.
        splitDataMap.computeIfAbsent(originData.getScheId(), k -> new ArrayList<>()).add(splitData);
        result.setResult(splitData);
        return result;
    }

    @Override
    public void removeSplitData(List<PayScheCalcModel> splitDataList) {
        // PayScheCalcModel does not override equals, so only the same instances are removed; equal
        // rows rebuilt elsewhere, for example by deserializeList, stay in the map.
        splitDataMap.values().forEach(splitDatas -> splitDatas.removeAll(splitDataList));
    }

    private PayScheCalcModel copyCalcModel(PayScheCalcModel calcModel) {
        // Each PaySchePropVal is copied, but its data is shared by reference. payBillId is carried
        // over; the flags, draft rows and merge list of the source are not.
        Map<String, PaySchePropVal> dataMap = new HashMap<>(calcModel.getDataMap().size());
        for (PaySchePropVal propVal : calcModel.getDataMap().values()) {
            PaySchePropVal copy = new PaySchePropVal();
            copy.setScheCalcProp(propVal.getScheCalcProp());
            copy.setScheProp(propVal.getScheProp());
            copy.setEditable(propVal.isEditable());
            copy.setCombineUnique(propVal.isCombineUnique());
            copy.setPayScheDataSetting(propVal.getPayScheDataSetting());
            copy.setData(propVal.getData());
            dataMap.put(copy.getScheCalcProp(), copy);
        }
        PayScheCalcModel copyModel = new PayScheCalcModel(dataMap);
        copyModel.setPayBillId(calcModel.getPayBillId());
        return copyModel;
    }

    /**
     * 一键自动排程：每条排程数据取其付款单的默认规则，否则取组织的自动排程规则（条件分录均满足时适用），
     * 无适用规则时标记未匹配。规则指定票据取用规则时按其选票，选票差额按差额规则转下一个票据取用规则继续选票，
     * 或按付款规则转资金排程；只指定付款规则时全额资金排程。
     */
    @Override
    public void autoScheduleByOneKey(PayScheParam param) {
        // Each row is routed on its own: a default rule found by payment bill id wins even when
        // its conditions fail, and the organisation rule is used only when all its conditions
        // match.
        param.setOneKeySche(true);
        // 组织下无票据时为空集合，选票时从中移除已选票据
        param.setBankBills(param.getBankBills() == null ? new HashSet<>() : param.getBankBills());
        param.setBankPayBills(param.getBankPayBills() == null ? new HashSet<>() : param.getBankPayBills());
        param.setBizBills(param.getBizBills() == null ? new HashSet<>() : param.getBizBills());
        param.setBizPayBills(param.getBizPayBills() == null ? new HashSet<>() : param.getBizPayBills());
        Long orgId = param.getOrgId();
        // The organisation's rule is loaded once and used for every row.
        DynamicObject orgRule = new AutoScheDataCreator(Collections.singleton(orgId)).getRules().get(orgId);

        List<WaitScheData> waitScheDataList = new ArrayList<>(param.getScheDataList().size());
        // 每条记录已用过的票据取用规则，差额不再转回用过的规则
        Map<WaitScheData, Set<Object>> usedTicketRuleIds = new HashMap<>(16);
        for (PayScheCalcModel scheData : param.getScheDataList()) {
            DynamicObject rule = defaultRules.get(scheData.getPayBillId());
            if (rule == null && isMatch(orgRule, scheData)) {
                rule = orgRule;
            }
            DynamicObject ticketRule = rule == null ? null : rule.getDynamicObject("scheticketrule");
            DynamicObject payRule = rule == null ? null : rule.getDynamicObject("schepayrule");
            // A ticket rule takes priority over a pay rule; the row queues for draft rounds with
            // its full apply amount, is fund-scheduled at once, or is flagged as unmatched.
            if (ticketRule != null) {
                WaitScheData waitScheData = new WaitScheData(scheData, ticketRule, scheData.getApplyAmt());
                waitScheDataList.add(waitScheData);
                // The used set starts with the row's first ticket rule.
                usedTicketRuleIds.put(waitScheData, new HashSet<>(Collections.singleton(ticketRule.getPkValue())));
            } else if (payRule != null) {
                doFundSche(scheData, payRule, scheData.getApplyAmt(), param);
            } else {
                scheData.setNotMatchAutoScheRule(true);
            }
        }

        // 票据ID -> 可用金额，选中的票据会从候选集合中移除，先记下
        Map<Long, BigDecimal> draftAmts = new HashMap<>(16);
        // The same id found in several sets keeps the amount of the last set read.
        Stream.of(param.getBankBills(), param.getBankPayBills(), param.getBizBills(), param.getBizPayBills())
                .flatMap(Set::stream).forEach(d -> draftAmts.put(d.getId(), d.getAvaliableAmount()));
        AutoPayScheBillExecutor executor = new AutoPayScheBillExecutor(param);
        // 之前各轮选中的票据和排票金额，本轮选票后累加
        Map<WaitScheData, List<Long>> prevBillIds = new HashMap<>(16);
        Map<WaitScheData, BigDecimal> prevBillAmts = new HashMap<>(16);
        // A row is queued again only when its current rule id is new to its used set, so returning
        // to an earlier rule ends its rounds and the loop ends.
        while (!waitScheDataList.isEmpty()) {
            executor.execute(waitScheDataList, null);
            List<WaitScheData> nextList = new ArrayList<>(waitScheDataList.size());
            for (WaitScheData waitScheData : waitScheDataList) {
                PayScheCalcModel scheData = waitScheData.getPayScheData();
                // Ids from earlier rounds come first, followed by this round's picks.
                List<Long> billIds = new ArrayList<>(prevBillIds.getOrDefault(waitScheData, Collections.emptyList()));
                if (scheData.getDraftBillIds() != null) {
                    billIds.addAll(scheData.getDraftBillIds());
                }
                scheData.setDraftBillIds(billIds);
                // The draft amount was set to zero before the row was queued again, so the earlier
                // rounds' total is added back here.
                scheData.setDraftBillAmt(scheData.getDraftBillAmt().add(prevBillAmts.getOrDefault(waitScheData, BigDecimal.ZERO)));
                // 按所选票据重建票据分录，保存时据此锁票：每张票据取其可用金额，
                // 余额记账的票据（最后选中，不在候选集合时取余下金额）只取记账的部分，合计为排票金额
                List<PayScheDraftInfo> draftInfos = new ArrayList<>(billIds.size());
                BigDecimal restAmt = scheData.getDraftBillAmt();
                for (Long billId : billIds) {
                    PayScheDraftInfo draftInfo = new PayScheDraftInfo();
                    draftInfo.setPayScheId(scheData.getScheId());
                    draftInfo.setDraftId(billId);
                    // For a draft amount of 150 with bill A (available 100) and bill B (available
                    // 80), A gets 100, leaving 50, and B gets min(80, 50) = 50.
                    draftInfo.setTransferAmt(draftAmts.getOrDefault(billId, restAmt).min(restAmt));
                    restAmt = restAmt.subtract(draftInfo.getTransferAmt());
                    draftInfos.add(draftInfo);
                }
                scheData.setPayScheDraftInfos(draftInfos);
                if (waitScheData.isNeedDoBillSche()) {
                    waitScheData.setNeedDoBillSche(false);
                    // When the rule id was already in the used set, the row stops here with the
                    // drafts picked so far.
                    if (usedTicketRuleIds.get(waitScheData).add(waitScheData.getScheRule().getPkValue())) {
                        // 差额按下一个票据取用规则选票；已选票据先移出，以免被当作重新选票释放
                        waitScheData.setAmount(waitScheData.getBalance());
                        prevBillIds.put(waitScheData, billIds);
                        prevBillAmts.put(waitScheData, scheData.getDraftBillAmt());
                        scheData.setDraftBillIds(null);
                        scheData.setDraftBillAmt(BigDecimal.ZERO);
                        nextList.add(waitScheData);
                    }
                } else if (waitScheData.isNeedDoFundSche()) {
                    // The current rule is passed as the pay rule, and only the remaining balance
                    // goes to fund scheduling.
                    doFundSche(scheData, waitScheData.getScheRule(), waitScheData.getBalance(), param);
                }
            }
            waitScheDataList = nextList;
        }
    }

    /**
     * 规则的条件分录（排程单字段 feildname 的值为 feildvalue）全部满足时，规则适用于该排程数据
     */
    private boolean isMatch(DynamicObject rule, PayScheCalcModel scheData) {
        if (rule == null) {
            return false;
        }
        // A rule with no condition rows matches every row.
        for (DynamicObject condition : rule.getDynamicObjectCollection("entryentity")) {
            PaySchePropVal propVal = getPropVal(scheData, condition.getString("feildname"));
            // A missing field or null data fails the rule. The comparison is textual, so data 1
            // matches "1" but not "1.0".
            if (propVal == null || propVal.getData() == null
                    || !String.valueOf(propVal.getData()).equals(condition.getString("feildvalue"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 资金排程：金额计入排款金额，付款规则默认值设置中取值方案为常量的行把“默认取值”赋给对应的排程单字段
     * （基础资料为其id），仍无付款账户时取组织的默认账户（账户类型为现金账户时取默认现金账户，否则取默认银行账户）
     */
    private void doFundSche(PayScheCalcModel scheData, DynamicObject payRule, BigDecimal amount, PayScheParam param) {
        // The amount is added rather than assigned, so repeated calls on one row add up.
        scheData.setScheAmt(scheData.getScheAmt().add(amount));
        for (DynamicObject defaultEntry : payRule.getDynamicObjectCollection("defaultentry")) {
            DynamicObject proposal = defaultEntry.getDynamicObject("eproposal");
            // Only rows whose proposal number is the constant value are applied, and each gives
            // the text in evaldesc.
            if (proposal != null && DefaultProposalEnum.CONST.getValue().equals(proposal.getString("number"))) {
                setPropVal(scheData, defaultEntry.getString("efield"), defaultEntry.getString("evaldesc"));
            }
        }
        // A default account is looked up only when no payment account is set, even after the
        // constant defaults above.
        if (EmptyUtil.isEmpty(scheData.getAcctBankId())) {
            // Any account type other than the cash entity name, null included, selects the default
            // bank account.
            boolean isCash = ACCOUNT_CASH.equals(scheData.getCalcPropVal("e_acctbanktype"));
            DynamicObject account = isCash ? param.getDefaultCashAccounts() : param.getDefaultBankAccounts();
            if (account != null) {
                // Both values are written by bill field name, so a row lacking entries for
                // acctbanktype or acctbank skips that write.
                setPropVal(scheData, "acctbanktype", isCash ? ACCOUNT_CASH : ACCOUNT_BANK);
                setPropVal(scheData, "acctbank", account.getPkValue());
            }
        }
    }

    private PaySchePropVal getPropVal(PayScheCalcModel scheData, String scheProp) {
        // Returns the first entry in map order whose bill field name matches.
        return scheData.getDataMap().values().stream()
                .filter(o -> Objects.equals(scheProp, o.getScheProp())).findFirst().orElse(null);
    }

    /**
     * 给排程单字段对应的计算属性赋值，基础资料的值转为id；不参与排程计算的字段不赋值
     */
    private void setPropVal(PayScheCalcModel scheData, String scheProp, Object value) {
        PaySchePropVal propVal = getPropVal(scheData, scheProp);
        if (propVal == null) {
            return;
        }
        // The property is looked up by calculation name on the calculation entry type.
        DynamicProperty prop = PayScheCalcModel.getCalcEntryType().getProperty(propVal.getScheCalcProp());
        if (prop instanceof BasedataProp && value instanceof String) {
            // For basedata, "" becomes null and "123" becomes 123L, while non-numeric text throws
            // NumberFormatException; values that are not strings, such as a primary key, are
            // stored unchanged.
            value = EmptyUtil.isEmpty(value) ? null : Long.valueOf((String) value);
        }
        propVal.setData(value);
    }
}
