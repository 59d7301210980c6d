/*
 * Pays a batch of schedule bills as one step of an eventual-consistency transaction. execute uses
 * an idempotency key so that a batch already in progress or already finished is not paid twice,
 * then loads the bills and passes them to payProcessEC. payProcessEC sends each bill's payment
 * info to the cas payScheService, either as a single call or split into groups for worker threads.
 * It writes each returned result back onto the same loaded bill objects according to its status,
 * cleans up entries, updates letter-of-credit locks and saves the whole batch once. The static
 * helpers query payment bills, write error messages and read the PayScheEc application parameter.
 */
package kd.tmc.psd.business.opservice.payschebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.helper.PayScheduleHelper;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayRpcResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayScheFixResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.PaySchePayInfo;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayScheRpcResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.RpcStatus;
import kd.tmc.psd.business.utils.IdempotentHelper;
import kd.tmc.psd.common.enums.BillTypeEnum;
import kd.tmc.psd.common.enums.PayScheRespEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;
import kd.tmc.psd.common.untils.StringUtils;

/**
 * 排程单付款最终一致性方案
 */
public class PayScheBillPayHandler extends EventualConsistencyService {
    private static Log logger = LogFactory.getLog(PayScheBillPayHandler.class);

    /**
     * Idempotency states decide the path. Empty or FAIL processes the batch, DEALING throws, and
     * SUCCESS or any other non-empty status falls through and returns null without doing anything,
     * so repeating a finished call has no effect.
     */
    @Override
    public DtxResponse execute(Object param, Object otherParam) {
        CommonParam commonParam = (CommonParam) param;
        String idempotentKey = commonParam.getString("idempotentKey");
        List<Long> payScheIds = (List<Long>) commonParam.get("payScheIds");
        // Only the call holding the key's lock reads and sets the status, so a concurrent call with
        // the same key cannot read it before DEALING is stored; a call refused the lock is treated
        // as DEALING.
        List<String> lockKeys = Collections.singletonList(idempotentKey);
        boolean locked = Boolean.TRUE.equals(MutexServiceHelper.batchRequest(lockKeys, "default_netctrl", "psd_schedulebill", "paySche_Pay").get(idempotentKey));
        try {
            String status = locked ? IdempotentHelper.checkIdempotentStatus(idempotentKey) : IdempotentHelper.Status.DEALING.name();
            if (!EmptyUtil.isEmpty(status) && !IdempotentHelper.Status.FAIL.name().equals(status)) {
                if (IdempotentHelper.Status.DEALING.name().equals(status)) {
                    throw new KDBizException(ResManager.loadKDString("当前批次排程单付款付款处理中，请稍后重试。", "PayScheBillPayHandler_1", "tmc-psd-business"));
                }

            } else {
                try {
                    // DEALING is stored before any loading, so a later call with the same key
                    // reaches the DEALING branch and is rejected.
                    IdempotentHelper.setIdempotentStatus(idempotentKey, IdempotentHelper.Status.DEALING.name());
                    if (EmptyUtil.isNoEmpty(payScheIds) && payScheIds.size() > 0) {
                        DynamicObject[] dataEntities = BusinessDataServiceHelper.load(payScheIds.toArray(),
                                MetadataServiceHelper.getDataEntityType("psd_schedulebill"));
                        payProcessEC(dataEntities);
                    }
                } catch (Exception e) {
                    // Marking FAIL lets a later retry with the same key enter this branch again; only
                    // the message is kept in the rethrown KDBizException.
                    IdempotentHelper.setIdempotentStatus(idempotentKey, IdempotentHelper.Status.FAIL.name());
                    logger.error(e);
                    throw new KDBizException(e.getMessage());
                }
                // Reached only when no exception was thrown; a null or empty id list is also recorded
                // as SUCCESS.
                IdempotentHelper.setIdempotentStatus(idempotentKey, IdempotentHelper.Status.SUCCESS.name());

            }
        } finally {
            if (locked) {
                MutexServiceHelper.batchRelease(lockKeys, "default_netctrl", "psd_schedulebill", "paySche_Pay");
            }
        }
        return null;
    }

    /**
     * 排程单批量付款
     *
     * @param dataEntities 排程单
     */
    public void payProcessEC(DynamicObject[] dataEntities) throws KDException {
        try {
            // A null or empty batch returns before any RPC call or save.
            if (EmptyUtil.isEmpty(dataEntities)) {
                return;
            }
            // Results are matched back to bills by primary key; if a key appears twice, the first
            // object is kept and receives all writes for that key.
            Map<Object, DynamicObject> payScheIndexMap = Arrays.stream(dataEntities).collect(Collectors.toMap(DataEntityBase::getPkValue, item -> item, (o, o2) -> o, HashMap::new));
            // 将数据通过RPC传递到资金微服务
            List<PaySchePayInfo> infos = Arrays.stream(dataEntities).map(PayScheHelper::beanFromDynamicObject).collect(Collectors.toList());
            int billCount = dataEntities.length;
            List<PayRpcResult> rpcResultList;
            // Worker-thread groups are used only when the task count is positive and the batch is
            // at least the configured bill count, for example 60 bills against a threshold of 50;
            // otherwise one direct RPC call is made. Both paths produce the same list of
            // PayRpcResult.
            if (ThreadExecutorService.getTaskCount() > 0 && billCount >= ThreadExecutorService.getBillCount()) {
                //开启多线程参数
                List<List<PaySchePayInfo>> groupPayScheInfo = ThreadExecutorService.groupPayScheInfo(infos);
                ThreadExecutorService service = new ThreadExecutorService();
                rpcResultList = service.execute(this.getClass().getName(), groupPayScheInfo);
            } else {
                String infoStr = JSON.toJSONString(infos);
                logger.info("排程单付款发送报文：{}", infoStr);
                // The service takes the JSON array of PaySchePayInfo and returns a JSON array
                // string that is parsed into PayRpcResult objects.
                String invokeResult = (String) DispatchServiceHelper.invokeBizService("fi", "cas", "payScheService", "pushPayBill", new Object[]{infoStr});
                // 解析RPC返回信息
                rpcResultList = JSON.parseArray(invokeResult, PayRpcResult.class);
                logger.info("排程单付款返回报文：{}", invokeResult);
            }
            // 外币信用证调整标记 KEY付款单流水、VALUE：信用证流水号
            Map<String, String> payBillArrivalNos = new HashMap<>(16);
            // 查询所有成功的付款单
            Map<Long, DynamicObject> payBillMap = getPayBillMap(rpcResultList);
            // 回写维护、清理付款状态
            // 记录删除付款单分录使用
            Set<Long> delEntryIdSet = new HashSet<>();
            // payBillArrivalNos is filled only by updatePayScheduleInfo for credit settlements.
            // payBillMap holds only the payment bills named in SUCCESS results. delEntryIdSet
            // collects old payment entry ids that are deleted after the loop.
            for (PayRpcResult rpcResult : rpcResultList) {
                if (RpcStatus.SUCCESS == rpcResult.getStatus()) {
                    logger.info("付款微服务成功");
                    // 回写付款单信息
                    // 回写余额
                    Set<Long> successPayScheIdSet = new HashSet<>(8);
                    // Each success item links one schedule bill to one newly created payment bill
                    // and entry.
                    for (PayScheRpcResult result : rpcResult.getSuccessList()) {
                        successPayScheIdSet.add(result.getPayScheId());
                        DynamicObject paySche = payScheIndexMap.get(result.getPayScheId());
                        // Results for ids that are not in this batch are ignored.
                        if (paySche == null) {
                            continue;
                        }
                        // A successful push clears any earlier response status and error text.
                        paySche.set("payrespstatus", null);
                        setPayErrMsg(paySche,null, null);
                        DynamicObjectCollection entryList = paySche.getDynamicObjectCollection("entrys");
                        Long resultPayEntryId = result.getPayBillEntryId();
                        // Existing entries that point at the returned payment entry id are not
                        // removed here; they are only recorded for deletePayingPayBillEntry.
                        for (DynamicObject entry : entryList) {
                            Long payEntryId = entry.getLong("e_payentryid");
                            if (payEntryId != null && resultPayEntryId != null && payEntryId.equals(resultPayEntryId)) {
                                delEntryIdSet.add(payEntryId);
                            }
                        }

                            // When balanceamt is zero, the schebill entries are dropped before the
                            // new paybill entry is appended.
                            BigDecimal balance = paySche.getBigDecimal("balanceamt");
                            // 判断余额是否为零
                            if (BigDecimal.ZERO.compareTo(balance) == 0) {
                                entryList.removeIf(item -> BillTypeEnum.SCHEBILL.getValue().equals(item.get("e_billtype")));
                            }

                        DynamicObject newEntry = entryList.addNew();
                        newEntry.set("e_payid", result.getPayBillId());
                        newEntry.set("e_payentryid", result.getPayBillEntryId());
                        newEntry.set("e_billtype", BillTypeEnum.PAYBILL.getValue());
                        // The payment bill comes from getPayBillMap, which queried every payment
                        // bill id found in the SUCCESS results.
                        DynamicObject payBill = payBillMap.get(result.getPayBillId());
                        newEntry.set("e_paybillno", payBill.getString("billno"));
                        // 维护付款单流水号、审核状态；维护信用证流水号
                        updatePayScheduleInfo(paySche, payBill, payBillArrivalNos);
                        // Must run after the new entry is added, because the joined payment bill
                        // numbers are rebuilt from the entries.
                        setPayBillNo(paySche);
                    }
                    // waitpayamt is reduced once for each info whose bill succeeded in this
                    // result. A zero waitpayamt is treated as unset and applyamt is used instead.
                    // For example, applyamt 1000 with scheAmt 600 and draftBillAmt 100 gives 300;
                    // waitpayamt 500 with 300 and 0 gives 200.
                    for (PaySchePayInfo payInfo : infos) {
                        for (Long scheId : successPayScheIdSet) {
                            if (scheId.equals(payInfo.getScheId())) {
                                DynamicObject paySche = payScheIndexMap.get(scheId);
                                // 回写【待付款金额】
                                BigDecimal scheAmt = payInfo.getScheAmt();
                                BigDecimal billAmt = payInfo.getDraftBillAmt();
                                BigDecimal waitPayAmt = paySche.getBigDecimal("waitpayamt");
                                if (BigDecimal.ZERO.compareTo(waitPayAmt) == 0) {
                                    waitPayAmt = paySche.getBigDecimal("applyamt");
                                }
                                waitPayAmt = waitPayAmt.subtract(scheAmt.add(billAmt));
                                paySche.set("waitpayamt", waitPayAmt);
                            }
                        }
                    }
                } else if (RpcStatus.ROLLBACK == rpcResult.getStatus()) {
                    // On rollback each listed bill returns to the scheduled status with its
                    // response status cleared, and every bill in the list gets the same error
                    // message.
                    logger.info("付款微服务回滚");
                    // 微服务回滚，清理排程单的相关信息
                    for (Long errPayScheId : rpcResult.getErrPayScheIdList()) {
                        DynamicObject paySche = payScheIndexMap.get(errPayScheId);
                        if (paySche == null) {
                            continue;
                        }
                        paySche.set("schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue());
                        paySche.set("payrespstatus", null);
                        setPayErrMsg(paySche, rpcResult.getErrMsg(), null);
                    }
                } else if (RpcStatus.ERROR == rpcResult.getStatus()) {
                    // On error the schedule status is left as it is, and each listed bill is
                    // marked PUSH_ERR with the result's message.
                    logger.info("付款微服务失败");
                    for (Long errPayScheId : rpcResult.getErrPayScheIdList()) {
                        DynamicObject paySche = payScheIndexMap.get(errPayScheId);
                        if (paySche == null) {
                            continue;
                        }
                        paySche.set("payrespstatus", PayScheRespEnum.PUSH_ERR.getValue());
                        setPayErrMsg(paySche, rpcResult.getErrMsg(), null);
                    }
                }
            }
            // Entry cleanup runs after all results have been applied, first against the raw
            // results and then against the ids collected in delEntryIdSet.
            PayScheduleHelper.getInstance().deletePaySchePayBillEntry(dataEntities,rpcResultList);
            PayScheduleHelper.getInstance().deletePayingPayBillEntry(dataEntities, delEntryIdSet);
            // 更新信用证锁信息
            PayScheHelper.updateLcOperateType(payBillArrivalNos, "");
            // The letter-of-credit operate type is updated with an empty value for the collected
            // numbers. A single save then persists every bill in the batch, including bills that
            // received no result.
            SaveServiceHelper.save(dataEntities);
        } catch (Exception e) {
            // Any exception, including one from the RPC call or the save, marks every bill
            // UNKNOWN_ERR and stores the full stack trace. Field changes already made in the try
            // block are saved with it, because the same objects are reused. The exception is then
            // rethrown.
            logger.error(e);
            // 发生不可预知异常，设置错误原因
            String exceptionInfo = ExceptionUtils.getExceptionStackTraceMessage(e);
            for (DynamicObject data : dataEntities) {
                data.set("payrespstatus", PayScheRespEnum.UNKNOWN_ERR.getValue());
                setPayErrMsg(data, exceptionInfo, null);
            }
            SaveServiceHelper.save(dataEntities);
            throw e;
        }
    }

    /**
     * 维护付款单流水号（更新排程单付款系列字段信息）
     *
     * @param paySchedule 排程单动态对象
     * @param payBill 付款单动态对象
     * @param payBillArrivalNos KEY付款单流水、VALUE：信用证流水号
     */
    public static void updatePayScheduleInfo(DynamicObject paySchedule, DynamicObject payBill,
                                             Map<String, String> payBillArrivalNos) {
        // Promissory, check, bank, business and credit settlement types write to the draft number
        // and status fields. Any other type, including an empty one, writes to paymentno and
        // paybillstatus. A null payment bill changes nothing.
        String settleType = "";
        String[] settlementTypes = new String[]{SettleMentTypeEnum.PROMISSORY.getValue(), SettleMentTypeEnum.CHECK.getValue(),
                SettleMentTypeEnum.BANK.getValue(),
                SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.CREDIT.getValue()
        };
        List<String> settlementTypeList = Arrays.asList(settlementTypes);
        if ((payBill != null && !EmptyUtil.isEmpty(payBill))) {
            if (EmptyUtil.isNoEmpty(payBill)) {
                // settlementtype is the alias that getPayBillMap and getFixPayBillMap give to
                // settletype.settlementtype.
                settleType = payBill.getString("settlementtype");
            }
            if (StringUtils.isNotEmpty(settleType) && settlementTypeList.contains(settleType)) {
                paySchedule.set("draftpayno", payBill.getString("billno"));
                paySchedule.set("draftpaystatus", payBill.getString("billstatus"));
            } else {
                paySchedule.set("paymentno", payBill.getString("billno"));
                paySchedule.set("paybillstatus", payBill.getString("billstatus"));
            }
            // 记录外币信用证需调整的业务流水号信息
            if (kd.tmc.psd.common.helper.PayScheHelper.isCreditSettlement(settleType)) {
                // A payment bill number is recorded against its settletnumber only for credit
                // settlements and only when that number is not empty.
                String arrivalNo = payBill.getString("settletnumber");
                if (StringUtils.isNotEmpty(arrivalNo)) {
                    payBillArrivalNos.put(payBill.getString("billno"), arrivalNo);
                }
            }
        }
    }

    /**
     * Builds paybillno by joining the distinct e_paybillno values of the paybill entries with
     * commas. The order comes from a HashSet and is not stable, and the field is set to an empty
     * string when there are no paybill entries.
     */
    public static void setPayBillNo(DynamicObject paySchedule) {
        DynamicObjectCollection entryList = paySchedule.getDynamicObjectCollection("entrys");
        Set<String> payBillNos = entryList.stream().filter(item -> BillTypeEnum.PAYBILL.getValue().equals(item.getString("e_billtype"))).map(item -> item.getString("e_paybillno")).collect(Collectors.toSet());
        if (payBillNos.size() > 0) {
            paySchedule.set("paybillno", String.join(",", payBillNos));
        } else {
            paySchedule.set("paybillno", "");
        }
    }

    /**
     * 获取修复结果中的付款单 KEY：付款单id、VALUE：付款单动态对象
     */
    public static Map<Long, DynamicObject> getFixPayBillMap(List<PayScheFixResult> rpcResultList) {
        // Unlike getPayBillMap, this takes both SUCCESS and ROLLBACK fix results and reads the
        // payment ids from each result's entry list; other statuses are skipped. Empty input
        // returns an empty map without querying.
        Map<Long, DynamicObject> payBillMap = new HashMap<>(16);
        if (EmptyUtil.isEmpty(rpcResultList)) {
            return payBillMap;
        }
        Set<Long> payBillIds = new HashSet<>(16);
        for (PayScheFixResult rpcResult : rpcResultList) {
            if (rpcResult.getStatus() != RpcStatus.SUCCESS && rpcResult.getStatus() != RpcStatus.ROLLBACK) {
                continue;
            }
            Set<Long> thisPayBillIds = rpcResult.getEntryList().stream().map(item -> item.getPayId()).collect(Collectors.toSet());
            payBillIds.addAll(thisPayBillIds);
        }
        if (EmptyUtil.isNoEmpty(payBillIds)) {
            DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "id, settletype, settletnumber, settletype.settlementtype as settlementtype,billno,billstatus",
                    new QFilter[]{new QFilter("id", "in", payBillIds)});
            payBillMap = payBills.stream().collect(Collectors.toMap(item -> item.getLong("id"), item -> item));
        }
        return payBillMap;
    }

    /**
     * 获取付款成功的付款单 KEY：付款单id、VALUE：付款单动态对象
     */
    public static Map<Long, DynamicObject> getPayBillMap(List<PayRpcResult> rpcResultList) {
        // Only SUCCESS results contribute payment bill ids. The queried fields are the ones
        // updatePayScheduleInfo and payProcessEC read. Empty input, or no ids found, returns an
        // empty map without running a query.
        Map<Long, DynamicObject> payBillMap = new HashMap<>(16);
        if (EmptyUtil.isEmpty(rpcResultList)) {
            return payBillMap;
        }
        Set<Long> payBillIds = new HashSet<>(16);
        for (PayRpcResult rpcResult : rpcResultList) {
            if (RpcStatus.SUCCESS == rpcResult.getStatus()) {
                Set<Long> thisPayBillIds = rpcResult.getSuccessList().stream().map(item -> item.getPayBillId()).collect(Collectors.toSet());
                payBillIds.addAll(thisPayBillIds);
            }
        }
        if (EmptyUtil.isNoEmpty(payBillIds)) {
            DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "id, settletype, settletnumber, settletype.settlementtype as settlementtype,billno,billstatus",
                    new QFilter[]{new QFilter("id", "in", payBillIds)});
            payBillMap = payBills.stream().collect(Collectors.toMap(item -> item.getLong("id"), item -> item));
        }
        return payBillMap;
    }


    /**
     * 更新error信息
     */
    public static void setPayErrMsg(DynamicObject data, String msg, List<OperateErrorInfo> errorInfoList) {
        // payerrmsg holds at most 255 characters, while payerrmsg_TAG keeps the full text. A null
        // msg clears both fields.
        data.set("payerrmsg", msg != null ? StringUtils.maxString(msg, 255) : null);
        data.set("payerrmsg_TAG", msg);
        // An error entry naming the bill number is added only when both a message and a list are
        // given; every call in this class passes a null list.
        if (msg != null && errorInfoList != null) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, data.getPkValue(), data.getDynamicObjectType().getName());
            operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s:付款失败, 详情请查看单据付款异常信息字段", "PayScheBillPayService_3", "tmc-psd-business"),
                    data.get("billno")));
            errorInfoList.add(operateErrorInfo);
        }
    }

    public static boolean getPayScheEc() {
        AppCustomParam param = new AppCustomParam();
        param.setAppId(TmcAppEnum.PSD.getId());
        Map<String, String> paramValue = SystemParamServiceHelper.loadAppCustomParameterFromCache(param);
        // Only the presence of the PayScheEc key in the PSD app's custom parameters is checked,
        // and its value is ignored, so even a stored "false" returns true.
        if (paramValue.containsKey("PayScheEc")) {
            //表示该参数存在，则使用最终一致性
            return true;
        }
        return false;
    }


}
