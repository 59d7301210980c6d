/*
 * Creates one payment schedule processing bill inside its own transaction and binds the matching
 * payment schedule bills to it. createProcessor runs the subclass validate first. validate records
 * problems in errMsgList, which is the list handed to the result, and success is checked only
 * after it has run. createProcessorBill builds and saves the header from getScheInfo. The left
 * side of that pair is the company; the right side is either a schedule period or a map with
 * startdate and enddate. updatePayScheData then loads bills with the subclass filters, stamps them
 * with the header, lets subclasses adjust them and saves them. setFund and setDraft must be called
 * before createProcessor.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.PayScheHelper;
import kd.tmc.psd.common.model.ActualApplyAmtParam;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 支付排程处理单创建抽象类
 *
 */
public abstract class AbstractPayScheProcessorCreator {

    /**
     * 错误信息提示
     */
    protected List<String> errMsgList = new ArrayList<>();

    /**
     * When true, each bound schedule bill gets its amount recomputed from applyamt, and the flag
     * is stored on the header as isfund.
     */
    private boolean isFund = false;

    /**
     * When true, each bound schedule bill gets its draftamt recomputed from applyamt, and the flag
     * is stored on the header as isdraft.
     */
    private boolean isDraft = false;

    public PayScheProcessResult<Long> createProcessor() {
        PayScheProcessResult<Long> result = new PayScheProcessResult<>();
        result.setErrMsgList(errMsgList);
        // A new transaction keeps the header save and the schedule bill updates apart from any
        // caller transaction, so they commit or roll back together.
        try (TXHandle tx = TX.requiresNew("psd_schedealbill.save")) {
            try {
                validate();
                // If validation failed, the method returns before anything is written, so no
                // processing bill or schedule bill change exists.
                if (!result.isSuccess()) {
                    return result;
                }
                Long processorId = createProcessorBill();
                if (result.isSuccess()) {
                    result.setResult(processorId);
                }
            } catch (Exception e) {
                // Any failure, including the no-bills KDBizException from updatePayScheData, marks
                // rollback so the already saved header is undone, and the exception still reaches
                // the caller.
                tx.markRollback();
                throw e;
            }
        }
        return result;
    }

    private Long createProcessorBill() {
        Pair<DynamicObject, Object> scheInfo = getScheInfo();
        DynamicObject org = scheInfo.getLeft();
        int scheSeq = 1;
        boolean ontimesche = true;
        DynamicObject payScheProcessBill = BusinessDataServiceHelper.newDynamicObject("psd_schedealbill");
        // A period object means scheduling by period. The sequence counts per company and period:
        // if the newest bill for this pair has scheduleseq 3, the new one gets 4, and with none it
        // stays 1.
        if (scheInfo.getRight() instanceof DynamicObject) {
            DynamicObject currPeriod = (DynamicObject) scheInfo.getRight();
            QFilter scheOrgFilter = new QFilter("company", "=", org.getPkValue());
            QFilter schePeriodFilter = new QFilter("scheduleperiod", "=", currPeriod.getPkValue());
            DynamicObject[] lastScheProcessorArr = TmcDataServiceHelper.load("psd_schedealbill", "scheduleseq", new QFilter[]{scheOrgFilter, schePeriodFilter}, "createtime desc", 1);
            if (lastScheProcessorArr.length > 0) scheSeq =  lastScheProcessorArr[0].getInt("scheduleseq") + 1; // seq处理
            payScheProcessBill.set("startdate", currPeriod.getDate("startdate"));
            payScheProcessBill.set("scheduleperiod", currPeriod);
            payScheProcessBill.set("enddate", currPeriod.getDate("enddate"));
        } else if (scheInfo.getRight() instanceof Map) {
            ontimesche = false;
            Map<String, Object> right = (HashMap) scheInfo.getRight();
            Date startDate = (Date) right.get("startdate");
            Date endDate = (Date) right.get("enddate");
            QFilter scheOrgFilter = new QFilter("company", "=", org.getPkValue());
            DynamicObject[] lastScheProcessorArr = TmcDataServiceHelper.load("psd_schedealbill", "scheduleseq", new QFilter[]{scheOrgFilter}, "createtime desc", 1);
            if (lastScheProcessorArr.length > 0) scheSeq =  lastScheProcessorArr[0].getInt("scheduleseq") + 1; // seq处理
            payScheProcessBill.set("startdate",startDate);
            payScheProcessBill.set("enddate",endDate);
            payScheProcessBill.set("scheduleperiod",null);
        }
        payScheProcessBill.set("company", org);
        payScheProcessBill.set("billstatus", BillStatusEnum.SAVE.getValue());
        payScheProcessBill.set("bizdate", DateUtils.getCurrentDate());
        payScheProcessBill.set("creator", RequestContext.get().getUserId());
        payScheProcessBill.set("modifier", RequestContext.get().getUserId());
        payScheProcessBill.set("createtime", DateUtils.getCurrentTime());
        payScheProcessBill.set("modifytime", DateUtils.getCurrentTime());
        payScheProcessBill.set("scheduleseq", scheSeq);
        // 规则
        payScheProcessBill.set("billno", CodeRuleHelper.generateNumber("psd_schedealbill", payScheProcessBill, org.getPkValue().toString(), null));
        payScheProcessBill.set("isfund",isFund);
        payScheProcessBill.set("isdraft",isDraft);
        // The id is read from the saved object returned by save, so the header must be persisted
        // before any schedule bill can point to it.
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{payScheProcessBill});
        payScheProcessBill = (DynamicObject) save[0];
        Long processorId = (Long)payScheProcessBill.getPkValue();
        updatePayScheData(processorId,ontimesche);
        return processorId;
    }

    /**
     * Binds every qualifying schedule bill to the saved header, using onTimeSche only to choose
     * the wording of the empty-result error.
     */
    private void updatePayScheData(Long processorId, boolean onTimeSche) {
        // The header is reloaded so its stored billno can be copied onto each schedule bill.
        DynamicObject processorBill = TmcDataServiceHelper.loadSingle(processorId, "psd_schedealbill");
        DynamicObject[] scheBillArr = TmcDataServiceHelper.load("psd_schedulebill", String.join(",", payScheFields()), getPayScheBillFilter().toArray(new QFilter[0]));
        List<DynamicObject> scheduleBillList = Arrays.stream(scheBillArr).collect(Collectors.toList());
        // 剔除委托付款ID重复的数据
        Map<Long, List<DynamicObject>> entrustPayIdGroupMap = Arrays.stream(scheBillArr).filter(s -> EmptyUtil.isNoEmpty(s.getLong("entrustpayid")))
                .collect(Collectors.groupingBy(s -> s.getLong("entrustpayid")));
        // Every bill whose entrust pay id appears more than once is dropped, not just the extra
        // copies. For example, ids 7, 7 and 9 leave only the bill with 9, while bills without an
        // id always stay.
        if (!CollectionUtils.isEmpty(entrustPayIdGroupMap)) {
            entrustPayIdGroupMap.forEach((k, v) -> {
                if (v.size() > 1) {
                    scheduleBillList.removeIf(s -> EmptyUtil.isNoEmpty(s.getLong("entrustpayid")) && k == s.getLong("entrustpayid"));
                }
            });
            scheBillArr = scheduleBillList.toArray(new DynamicObject[0]);
        }
        if (scheBillArr.length == 0) {
            String err;
            if (!onTimeSche) {
                err = ResManager.loadKDString("排程开始、结束日期内，未找到符合条件的排程单。", "PayScheProcessorCreator_03", "tmc-psd-business", new Object[0]);
            } else {
                // In the period case getScheInfo is called again, and its right side is cast to
                // the period to show its name in the message.
                err = String.format(ResManager.loadKDString("排程周期“%s”内，未找到符合条件的排程单。", "PayScheProcessorCreator_02", "tmc-psd-business", new Object[0]), ((DynamicObject) getScheInfo().getRight()).getString("name"));
            }
            throw new KDBizException(err);
        }

        for (DynamicObject scheBill : scheBillArr) {
            // Status is set before the amount calculation below, so createActualApplyAmtParam
            // passes the scheduling status, not the loaded one.
            scheBill.set("schedulstatus", ScheStatusEnum.SCHEDULING.getValue());
            scheBill.set("scheduleeditnum", processorBill.getString("billno"));
            scheBill.set("schedealid", processorId);
            if (isFund) {
                ActualApplyAmtParam actualApplyAmtParam = createActualApplyAmtParam(scheBill,scheBill.getBigDecimal("applyamt"));
                BigDecimal amount = PayScheHelper.getActualApplyAmt(actualApplyAmtParam);
                scheBill.set("amount",amount);
            }
            if (isDraft) {
                ActualApplyAmtParam actualApplyAmtParam = createActualApplyAmtParam(scheBill,scheBill.getBigDecimal("applyamt"));
                BigDecimal draftAmt = PayScheHelper.getActualApplyAmt(actualApplyAmtParam);
                scheBill.set("draftamt",draftAmt);
            }
        }
        // Subclass changes made here are written in the same save as the status and link fields.
        beforeUpdatePayScheToDb(scheBillArr);
        SaveServiceHelper.save(scheBillArr);
    }

    /**
     * Overridable step that runs on the final bill array just before it is saved; it does nothing
     * by default.
     */
    protected void beforeUpdatePayScheToDb(DynamicObject[] scheBillArr) {
        //更新排程计划之前的操作
    }

    /**
     * 此处直接收集需要的字段即可
     */
    protected Set<String> payScheFields(){
        // A mutable LinkedHashSet is returned so overrides can add fields. The repeated
        // schedulstatus is kept once, and the joined list becomes the load field string.
        return Stream.of("schedulstatus",
                "scheduleeditnum",
                "schedealid",
                "paymenttype",
                "currency",
                "summaryid",
                "entrustpayid",
                "ismasterdata",
                "company.id",
                "applyamt","draftamt","amount",
                "paycurrency",
                "schedulstatus","quotation","exchangerate"
                ).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * 组织实际申请金额参数
     * @param data 支付排程单
     * @param applyAmt 申请金额
     * @return 实际申请金额参数
     */
    protected ActualApplyAmtParam createActualApplyAmtParam(DynamicObject data,BigDecimal applyAmt) {
        // 计算排程金额
        ActualApplyAmtParam actualApplyAmtParam = new ActualApplyAmtParam();
        actualApplyAmtParam.setApplyAmt(applyAmt);
        DynamicObject currency = data.getDynamicObject("paycurrency");
        // paycurrency must be set on the bill, since its id is read directly.
        actualApplyAmtParam.setPayCurrencyId(currency.getLong("id"));
        // Reads the status already set by updatePayScheData, not the status stored in the
        // database.
        actualApplyAmtParam.setScheStatus(data.getString("schedulstatus"));
        actualApplyAmtParam.setQuotation(data.getString("quotation"));
        actualApplyAmtParam.setExchangerate(data.getBigDecimal("exchangerate"));
        return actualApplyAmtParam;
    }

    /**
     * Supplies the company on the left and, on the right, either a schedule period DynamicObject
     * or a map holding startdate and enddate as Date. It may be called twice during one creation.
     */
    protected abstract Pair<DynamicObject, Object> getScheInfo();

    /**
     * Runs only the subclass validation, without a transaction or any bill creation, and returns a
     * result sharing errMsgList.
     */
    public PayScheProcessResult<Object> validateWithResult() {
        PayScheProcessResult<Object> result = new PayScheProcessResult<>();
        result.setErrMsgList(errMsgList);
        validate();
        return result;
    }

    /**
     * Must add a message to errMsgList for every condition that should stop creation.
     */
    protected abstract void validate();

    /**
     * The filters returned here alone decide which psd_schedulebill records are bound to the new
     * processing bill.
     */
    protected abstract List<QFilter> getPayScheBillFilter();

    /**
     * Returns this so it can be chained before createProcessor.
     */
    public AbstractPayScheProcessorCreator setFund(boolean fund) {
        isFund = fund;
        return this;
    }

    public AbstractPayScheProcessorCreator setDraft(boolean draft) {
        isDraft = draft;
        return this;
    }
}
