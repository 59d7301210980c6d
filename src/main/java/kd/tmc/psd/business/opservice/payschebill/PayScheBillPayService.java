/*
 * Pays schedule bills in two phases of one operation. process gives each bill a batch pay id and
 * marks it paying, but only after a conditional SQL update confirms that every selected bill was
 * still scheduled. afterProcess then either pushes the pay info at once to the cas payScheService,
 * or registers an asynchronous global session that hands the bill ids to PayScheBillPayHandler. On
 * the synchronous path, each RPC result is matched back to its bill by primary key, then entries,
 * amounts and response status are updated and saved. Errors gathered in errorInfoList during these
 * steps are added to the operation result in onReturnOperation.
 */
package kd.tmc.psd.business.opservice.payschebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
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
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.helper.PayScheduleHelper;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayRpcResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.PaySchePayInfo;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayScheRpcResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.RpcStatus;
import kd.tmc.psd.business.utils.IdempotentHelper;
import kd.tmc.psd.common.enums.BillTypeEnum;
import kd.tmc.psd.common.enums.PayScheRespEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;
import kd.tmc.psd.common.untils.StringUtils;

public class PayScheBillPayService extends AbstractTmcBizOppService {

	private static Log logger = LogFactory.getLog(PayScheBillPayService.class);

	/**
	 * Filled by PayScheBillPayHandler.setPayErrMsg during payProcessSync and copied into the
	 * operation result by onReturnOperation, so it holds messages only when the synchronous path
	 * ran.
	 */
	private List<OperateErrorInfo> errorInfoList = new ArrayList<>();

	/**
	 * Started in process and advanced in payProcessSync; its summary is printed only when
	 * payProcessSync finishes without an exception.
	 */
	private StopWatchWithSummary watch = StopWatchWithSummary.createUnstarted();

	/**
	 * Extends the base selector with every header field, plus the entrys and draftinfoentry entry
	 * fields, that the pay flow reads or writes, so the bills handed to process carry them.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("schedulstatus");
		selector.add("scheduleeditnum");
		selector.add("expectdate");
		selector.add("expectpaydate");
		selector.add("currency");
		selector.add("fundflowitem");
		selector.add("amount");
		selector.add("settletype");
		selector.add("acctbank");
		selector.add("paymentchannel");
		selector.add("draftamt");
		selector.add("draftpaymethod");
		selector.add("draftsettletype");
		selector.add("draftno");
		selector.add("applyamt");
		selector.add("balanceamt");
		selector.add("payid");
		selector.add("payentryid");
		selector.add("sourcebillid");
		selector.add("sourcebilltype");
		selector.add("sourcebillentryid");
		selector.add("acctbanktype");
		selector.add("scheduletotalamt");
		selector.add("paymentno");
		selector.add("draftpaystatus");
		selector.add("paybillstatus");
		selector.add("nopayamt");
		selector.add("batchnum");
		selector.add("entrys");
		selector.add("e_payid");
		selector.add("e_payentryid");
		selector.add("e_billtype");
		selector.add("paycurrency");
		selector.add("draftpaychannel");
		selector.add("exchangerate");
		selector.add("quotation");
		selector.add("waitpayamt");
		selector.add("exratetable");
		selector.add("transferpost");
		selector.add("iscasexitbill");
		selector.add("payrespstatus");
		selector.add("paytime");
		selector.add("payerrmsg");
		selector.add("payerrmsg_TAG");
		selector.add("batchpayid");
		selector.add("fixcnt");
		selector.add("isbilldibs");
		selector.add("dibsbalance");
		selector.add("paymenttype");
		selector.add("draftpayno");
		selector.add("sourcebillnumber");
		selector.add("billno");
		selector.add("entrys.e_payentryid");
		selector.add("draftpayacct");
		selector.add("draftinfoentry");
		selector.add("lcarrivalno");
		selector.add("businesstype");
		selector.add("institutioncode");
		selector.add("institutionname");
		selector.add("crosstrantype");
		selector.add("ismasterdata");
        selector.add("payeetype");
        selector.add("itempayeetype");
        selector.add("itempayee");
		selector.add("payee");
		selector.add("payeename");
		selector.add("payeebanknum");
		selector.add("payeebank");
		selector.add("payeebankname");
		selector.add("recaccbankname");
		selector.add("paybillno");
		selector.add("entrys.e_paybillno");
		selector.add("entrys.e_billtype");
		selector.add("draftinfoentry.de_transferamt");
		selector.add("draftinfoentry.de_draftinfo");
		selector.add("draftinfoentry.de_draftlogid");
		selector.add("ebankpayno");
		return selector;
	}

	public void process(DynamicObject[] dataEntities) throws KDException {
		watch.start("process.start");
		// 单笔排程单
		List<DynamicObject> singlePayList = Arrays.stream(dataEntities).filter(o -> StringUtils.isEmpty(o.getString("batchnum"))).collect(Collectors.toList());
		// 批量排程单
		Map<String, List<DynamicObject>> batchMap = Arrays.stream(dataEntities).filter(o -> !StringUtils.isEmpty(o.getString("batchnum"))).collect(Collectors.groupingBy(o -> o.getString("batchnum")));
		// Each single bill gets its own serial, while each batchnum group shares one. For example,
		// bills with batchnum B1, B1 and empty produce two serials, one of them shared by both B1
		// bills.
		for (DynamicObject data : singlePayList) {
			data.set("batchpayid", BeServiceHelper.generateSerialNumber());
		}
		for (List<DynamicObject> values : batchMap.values()) {
			String batchPayId = BeServiceHelper.generateSerialNumber();
			for (DynamicObject data : values) {
				data.set("batchpayid", batchPayId);
			}
		}
		List<Long> ids = new ArrayList<>(dataEntities.length);
		// 更新单据状态
		for (DynamicObject data : dataEntities) {
			// These changes stay in memory until SaveServiceHelper.update below, which runs only
			// if the status guard passes.
			data.set("schedulstatus", ScheStatusEnum.PAYING.getValue());
			data.set("iscasexitbill", "0");
			data.set("fixcnt", 0);

			data.set("payrespstatus", PayScheRespEnum.WAIT_RESP.getValue());
			data.set("paytime", new Date());
			ids.add((Long) data.getPkValue());
		}
		logger.info("付款服务通过校验的数据：{}", LoggerPrintHelper.printCollectionLogger(ids));
		// The update changes only rows still in yetschedule, so the affected count proves that
		// none were already paying. If 5 ids are sent and one is already paying, result[0] is 4
		// and the whole operation throws before anything is saved.
		int[] result = DB.executeBatch(DBRouteConst.TMC, "update t_psd_schedulebill set fschedulstatus = 'paying' where fid in (" + TmcBusinessBaseHelper.idListToString(ids) + ") and fschedulstatus = 'yetschedule'", Collections.singletonList(new Object[0]));
		if (result.length < 1 || result[0] != ids.size()) {
			throw new KDBizException(ResManager.loadKDString("排程单付款失败， 排程单状态不全为已排程。", "PayScheBillFixEntryValidator_2", "tmc-psd-business"));
		}
		// Persists batchpayid, the response status, the pay time and the reset counters once the
		// status change has been confirmed.
		SaveServiceHelper.update(dataEntities);
	}

	@Override
	public void afterProcess (DynamicObject[] dataEntities) throws KDException {
		super.afterProcess(dataEntities);
		// The flag chooses between paying inline now and handing the ids to an asynchronous
		// handler.
		boolean payScheEc = PayScheBillPayHandler.getPayScheEc();
		if (!payScheEc) {
			payProcessSync(dataEntities);
		} else {
			List<Long> ids = Arrays.stream(dataEntities).map(o -> (Long) o.getPkValue()).collect(Collectors.toList());
			if (EmptyUtil.isNoEmpty(ids)) {
				CommonParam param = new CommonParam();
				param.put("payScheIds", ids);
				// The idempotent key travels with the ids so the registered handler can recognise
				// a repeated delivery.
				param.put("idempotentKey", IdempotentHelper.generateIdempotentKey("paySche_Pay"));
				// The session is registered in a new transaction, separate from the operation's
				// own. A failure here rolls that transaction back, returns the bills to scheduled
				// and fails the operation.
				try (TXHandle tx = TX.requiresNew()) {
					try {
						ECGlobalSession.begin("paySche_Pay", DBRouteConst.TMC, true);
						ECGlobalSession.setBusinessType("paySche_Pay");
						ECGlobalSession.setAsync(true);
						// Each bill is tagged as "pay" followed by its id.
						ECGlobalSession.setBusinessInfo(ids.stream().map(o -> "pay" + o).collect(Collectors.toList()));
						ECGlobalSession.register("tmc", "psd", "PayScheBillPayHandler", param);
					} catch (Exception e) {
						tx.markRollback();
						throw e;
					}
				} catch (Exception e) {
					logger.error("error:", e);
					for (DynamicObject data : dataEntities) {
						data.set("schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue());
						data.set("payrespstatus", null);
					}
					SaveServiceHelper.update(dataEntities);
					throw new KDBizException(e.getMessage());
				}
			}
		}
	}

	/**
	 * 同步处理排程单付款结果
	 *
	 * @param dataEntities
	 * @throws KDException
	 */
	public void payProcessSync(DynamicObject[] dataEntities) throws KDException {
		try {
			// 排程单IdKey-排程单map
			Map<Object, DynamicObject> payScheIndexMap = Arrays.stream(dataEntities).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (o1, o2) -> o1, HashMap::new));
			List<PaySchePayInfo> infos = Arrays.stream(dataEntities).map(PayScheHelper::beanFromDynamicObject).collect(Collectors.toList());
			int billCount = dataEntities.length;
			List<PayRpcResult> rpcResultList;
			// When a task count is configured and the bill count reaches the configured threshold,
			// the infos are split into groups and sent in parallel. Otherwise they are sent as one
			// JSON call.
			if (ThreadExecutorService.getTaskCount() > 0 && billCount >= ThreadExecutorService.getBillCount()) {
				// 任务数 > 0 且 单据总数 >= 单据总数配置
				watch.nextStep("payProcessSync.invoke.payScheService.start");
				List<List<PaySchePayInfo>> groupPayScheInfo = ThreadExecutorService.groupPayScheInfo(infos);
				ThreadExecutorService service = new ThreadExecutorService();
				rpcResultList = service.execute(this.getClass().getName(), groupPayScheInfo);
				watch.nextStep("payProcessSync.invoke.payScheService.end");
			} else {
				String infoStr = JSON.toJSONString(infos);
				watch.nextStep("payProcessSync.invoke.payScheService.start");
				logger.info("排程单付款发送报文：{}", infoStr);
				// The reply is a JSON array of PayRpcResult, one per processed group, each with a
				// status and its success list or failed ids.
				String invokeResult = (String) DispatchServiceHelper.invokeBizService("fi", "cas", "payScheService", "pushPayBill", new Object[]{infoStr});
				rpcResultList = JSON.parseArray(invokeResult, PayRpcResult.class);
				logger.info("排程单付款返回报文：{}", invokeResult);
				watch.nextStep("payProcessSync.invoke.payScheService.end");
			}
			// Filled by updatePayScheduleInfo for each paid bill and passed afterwards to
			// updateLcOperateType.
			Map<String, String> payBillArrivalNos = new HashMap<>(16);
			// Maps pay bill id to pay bill; the lookup for each success result reads billno from
			// it without a null check.
			Map<Long, DynamicObject> payBillMap = PayScheBillPayHandler.getPayBillMap(rpcResultList);
			// Collects existing entry pay entry ids that match a returned pay entry id;
			// deletePayingPayBillEntry later removes them, since a fresh paybill entry replaces
			// them.
			Set<Long> delEntryIdSet = new HashSet<>();
			watch.nextStep("payProcessSync.dealRpcResult.start");
			for (PayRpcResult rpcResult : rpcResultList) {
				if (RpcStatus.SUCCESS == rpcResult.getStatus()) {
					logger.info("付款微服务成功");
					Set<Long> successPayScheIdSet = new HashSet<>(8);
					for (PayScheRpcResult result : rpcResult.getSuccessList()) {
						successPayScheIdSet.add(result.getPayScheId());
						// Results for ids outside this batch are skipped.
						DynamicObject paySche = payScheIndexMap.get(result.getPayScheId());
						if (paySche == null) {
							continue;
						}
						// Clearing the response status and the error message marks the bill as
						// successfully pushed.
						paySche.set("payrespstatus", null);
						PayScheBillPayHandler.setPayErrMsg(paySche, null, errorInfoList);
						DynamicObjectCollection entryList = paySche.getDynamicObjectCollection("entrys");
						Long resultPayEntryId = result.getPayBillEntryId();
						for (DynamicObject entry : entryList) {
							Long payEntryId = entry.getLong("e_payentryid");
							if (payEntryId != null && resultPayEntryId != null && payEntryId.equals(resultPayEntryId)) {
								delEntryIdSet.add(payEntryId);
							}
						}
						// When nothing remains to schedule (balanceamt is zero), the schebill
						// entries are dropped before the paybill entry is added.
						BigDecimal balance = paySche.getBigDecimal("balanceamt");
						if (BigDecimal.ZERO.compareTo(balance) == 0) {
							entryList.removeIf(o -> BillTypeEnum.SCHEBILL.getValue().equals(o.get("e_billtype")));
						}
						DynamicObject newEntry = entryList.addNew();
						newEntry.set("e_payid", result.getPayBillId());
						newEntry.set("e_payentryid", result.getPayBillEntryId());
						newEntry.set("e_billtype", BillTypeEnum.PAYBILL.getValue());
						DynamicObject payBill = payBillMap.get(result.getPayBillId());
						newEntry.set("e_paybillno", payBill.getString("billno"));
						PayScheBillPayHandler.updatePayScheduleInfo(paySche, payBill, payBillArrivalNos);
						PayScheBillPayHandler.setPayBillNo(paySche);
					}
					// For each info whose bill succeeded, waitpayamt is reduced by this payment. A
					// zero value is first taken to mean "not yet set" and replaced by applyamt:
					// with applyamt 1000, scheAmt 600 and draft amount 100, waitpayamt becomes
					// 300.
					for (PaySchePayInfo payInfo : infos) {
						for (Long scheId : successPayScheIdSet) {
							if (scheId.equals(payInfo.getScheId())) {
								DynamicObject paySche = payScheIndexMap.get(scheId);
								BigDecimal scheAmt = payInfo.getScheAmt();
								BigDecimal billAmt = payInfo.getDraftBillAmt();
								BigDecimal waitPayAmt = paySche.getBigDecimal("waitpayamt");
								if (BigDecimal.ZERO.compareTo(waitPayAmt) == 0) {
									// 将待付款金额等于排程单请款金额
									waitPayAmt = paySche.getBigDecimal("applyamt");
								}
								// 排程单待付款金额 = 待付款金额 - (本次排程单支付金额 + 本次票据支付金额)
								waitPayAmt = waitPayAmt.subtract(scheAmt.add(billAmt));
								paySche.set("waitpayamt", waitPayAmt);
							}
						}
					}
				} else if (RpcStatus.ROLLBACK == rpcResult.getStatus()) {
					logger.info("付款微服务回滚");
					for (Long errPayScheId : rpcResult.getErrPayScheIdList()) {
						DynamicObject paySche = payScheIndexMap.get(errPayScheId);
						if (paySche == null) {
							continue;
						}
						paySche.set("schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue());
						paySche.set("payrespstatus", null);
						PayScheBillPayHandler.setPayErrMsg(paySche, rpcResult.getErrMsg(), errorInfoList);
					}
				} else if (RpcStatus.ERROR == rpcResult.getStatus()) {
					logger.info("付款微服务失败");
					for (Long errPayScheId : rpcResult.getErrPayScheIdList()) {
						DynamicObject paySche = payScheIndexMap.get(errPayScheId);
						if (paySche == null) {
							continue;
						}
						paySche.set("payrespstatus", PayScheRespEnum.PUSH_ERR.getValue());
						PayScheBillPayHandler.setPayErrMsg(paySche, rpcResult.getErrMsg(), errorInfoList);
					}
				}
			}
			// Entry cleanup must run before the save so the removed entries are not persisted.
			PayScheduleHelper.getInstance().deletePaySchePayBillEntry(dataEntities, rpcResultList);
			PayScheduleHelper.getInstance().deletePayingPayBillEntry(dataEntities, delEntryIdSet);
			PayScheHelper.updateLcOperateType(payBillArrivalNos, "");
			SaveServiceHelper.save(dataEntities);
			watch.nextStep("payProcessSync.dealRpcResult.end");
		} catch (Exception e) {
			// 异常处理：记录未知错误并保存
			logger.error(e);
			String exceptionInfo = ExceptionUtils.getExceptionStackTraceMessage(e);
			for (DynamicObject data : dataEntities) {
				data.set("payrespstatus", PayScheRespEnum.UNKNOWN_ERR.getValue());
				PayScheBillPayHandler.setPayErrMsg(data, exceptionInfo, errorInfoList);
			}
			SaveServiceHelper.save(dataEntities);
			throw e;
		}
		watch.printSummary();
	}

	@Override
	public void onReturnOperation(IOperationResult e) throws KDException {
		super.onReturnOperation(e);
		for (OperateErrorInfo operateErrorInfo : errorInfoList) {
			e.addErrorInfo(operateErrorInfo);
		}
	}
}
