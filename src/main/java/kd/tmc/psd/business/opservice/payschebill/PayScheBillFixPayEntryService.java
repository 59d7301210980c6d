/*
 * Re-sends payment schedule bills for payment and records the outcome. process raises each
 * selected bill's fixcnt and saves it. afterProcess widens the set to every bill sharing a batch
 * number, reloads them, and sends their pay info and entry links as JSON to the remote
 * fixPayScheBill service. It then rebuilds entries and status from each result and saves all
 * reloaded bills. Failures on user-selected bills are kept in errorInfoList, which afterProcess
 * must fill before onReturnOperation copies it into the operation result.
 */
package kd.tmc.psd.business.opservice.payschebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayScheEntryInfo;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayScheFixInfo;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayScheFixResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.PaySchePayInfo;
import kd.tmc.psd.business.service.paysche.rpc.bean.RpcStatus;
import kd.tmc.psd.common.enums.BillTypeEnum;
import kd.tmc.psd.common.enums.PayScheRespEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.untils.StringUtils;

public class PayScheBillFixPayEntryService extends PayScheBillErrChangeService{

	/**
	 * Instance state shared between afterProcess, which adds one error per failed selected bill,
	 * and onReturnOperation, which hands them to the operation result.
	 */
	private List<OperateErrorInfo> errorInfoList = new ArrayList<>();

	/**
	 * Extends the parent's field list so the loaded bills carry the payment, draft, payee and
	 * entry fields that afterProcess reads and writes.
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
		selector.add("waitpayamt");
		selector.add("quotation");
		selector.add("exratetable");
		selector.add("transferpost");
		selector.add("iscasexitbill");
		selector.add("payrespstatus");
		selector.add("paytime");
		selector.add("payerrmsg");
		selector.add("payerrmsg_TAG");
		selector.add("batchpayid");
		selector.add("fixcnt");
		selector.add("paymenttype");
        selector.add("isbilldibs");
        selector.add("dibsbalance");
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
		// Dotted paths such as draftinfoentry.de_transferamt load fields of the child entry rows,
		// not of the bill header.
		selector.add("draftinfoentry.de_transferamt");
		selector.add("draftinfoentry.de_draftinfo");
		selector.add("draftinfoentry.de_draftlogid");
		selector.add("paybillno");
		selector.add("ebankpayno");
		selector.add("entrys.e_paybillno");
		return selector;
	}

	@Override
	public void process(DynamicObject[] dynamicObjects) throws KDException {

		// The attempt counter is saved before the remote call, so it persists even if afterProcess
		// later fails; it is reset to 0 only when a result is SUCCESS or ROLLBACK.
		for (DynamicObject data : dynamicObjects){
			data.set("fixcnt", data.getInt("fixcnt") + 1);
		}
		SaveServiceHelper.save(dynamicObjects);
	}

	@Override
	public void afterProcess(DynamicObject[] dataEntities) throws KDException {

		// Starts with the ids of selected bills without a batch number; bills with one are added
		// through the batch query below. Example: selected A (no batch) and B (batch X, sibling C)
		// gives {A, B, C}, so unselected batch siblings are fixed too.
		Set<Object> scheIdSetContainsBatch = Arrays.stream(dataEntities)
				.filter(o -> StringUtils.isEmpty(o.getString("batchnum")))
				.map(DataEntityBase::getPkValue)
				.collect(Collectors.toSet());

		Set<String> batchNumSet = Arrays.stream(dataEntities).map(o -> o.getString("batchnum"))
				.filter(StringUtils::isNotEmpty)
				.collect(Collectors.toSet());
		if (batchNumSet.size() > 0) {
			DynamicObjectCollection batchIdRows = QueryServiceHelper.query("psd_schedulebill", "id", new QFilter[]{new QFilter("batchnum", "in", batchNumSet)});
			scheIdSetContainsBatch.addAll(batchIdRows.stream().map(o -> o.getLong("id")).collect(Collectors.toSet()));
		}

		// Reloads the full set from the database using the type of the first selected entity, so
		// at least one entity is required.
		DynamicObject[] allDataFromDB = TmcDataServiceHelper.load(scheIdSetContainsBatch.toArray(), dataEntities[0].getDynamicObjectType());

		List<PayScheFixInfo> fixInfoList = new ArrayList<>(10);
		// On a duplicate schedule id the first converted bean is kept.
		Map<Long, PaySchePayInfo> payScheInfoMap = Arrays.stream(allDataFromDB)
				.map(PayScheHelper::beanFromDynamicObject)
				.collect(Collectors.toMap(PaySchePayInfo::getScheId, Function.identity(), (a, b) -> a));

		for (DynamicObject data : allDataFromDB) {
			PayScheFixInfo info = new PayScheFixInfo();
			info.setPayScheId(data.getLong("id"));
			info.setPayInfo(payScheInfoMap.get(info.getPayScheId()));

			DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
			List<PayScheEntryInfo> entryInfoList = new ArrayList<>(entryList.size());
			info.setEntryInfoList(entryInfoList);
			for (DynamicObject entry : entryList) {
				PayScheEntryInfo entryInfo = new PayScheEntryInfo();
				// An entry whose e_billtype is the schedule-bill value is flagged as still waiting
				// for scheduling; any other value is treated as a pay bill link.
				boolean waitSche = BillTypeEnum.SCHEBILL.getValue().equals(entry.getString("e_billtype"));
				entryInfo.setWaitSche(waitSche);
				entryInfo.setPayId(entry.getLong("e_payid"));
				entryInfo.setPayEntryId(entry.getLong("e_payentryid"));
				entryInfoList.add(entryInfo);
			}
			PayScheBillPayHandler.setPayBillNo(data);
			fixInfoList.add(info);
		}

		String infoStr = JSON.toJSONString(fixInfoList);
		// The remote service receives the JSON list of fix infos and returns a JSON array that is
		// parsed into one PayScheFixResult per bill.
		String invokeResult = (String) DispatchServiceHelper.invokeBizService(
				"fi", "cas", "payScheService", "fixPayScheBill", new Object[]{infoStr});

		List<PayScheFixResult> fixResultList = JSON.parseArray(invokeResult, PayScheFixResult.class);
		// Indexes the reloaded bills by primary key so results can be matched; results for ids
		// outside this set are skipped below.
		Map<Object, DynamicObject> payScheIndexMap = Arrays.stream(allDataFromDB)
				.collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (o1, o2) -> o1, HashMap::new));

		// Only bills the user actually selected get error status and messages; a failing batch
		// sibling is left unchanged apart from the save.
		Set<Object> originIdSet = Arrays.stream(dataEntities)
				.map(DataEntityBase::getPkValue)
				.collect(Collectors.toSet());

		Map<Long, DynamicObject> payBillMap = PayScheBillPayHandler.getFixPayBillMap(fixResultList);
		for (PayScheFixResult result : fixResultList) {
			DynamicObject paySche = payScheIndexMap.get(result.getPayScheId());
			if (paySche == null) {
				continue;
			}
			// SUCCESS and ROLLBACK both replace the bill's entries wholesale with the entry list
			// returned by the service.
			if (result.getStatus() == RpcStatus.SUCCESS || result.getStatus() == RpcStatus.ROLLBACK){
				DynamicObjectCollection entryList = paySche.getDynamicObjectCollection("entrys");
				entryList.clear();
				BigDecimal balance = paySche.getBigDecimal("balanceamt");
				for (PayScheEntryInfo entryInfo : result.getEntryList()) {
					// On SUCCESS with a zero balanceamt, waiting-schedule entries are dropped.
					// Example: balance 0 and returned entries [schedule, pay bill] keeps only the
					// pay bill row. On ROLLBACK every returned entry is kept.
					if (result.getStatus() == RpcStatus.SUCCESS
							&& BigDecimal.ZERO.compareTo(balance) == 0
							&& entryInfo.isWaitSche()) {
						continue;
					}
					DynamicObject entry = entryList.addNew();
					entry.set("e_payid", entryInfo.getPayId());
					entry.set("e_payentryid", entryInfo.getPayEntryId());
					entry.set("e_billtype", entryInfo.isWaitSche()
							? BillTypeEnum.SCHEBILL.getValue() : BillTypeEnum.PAYBILL.getValue());
					// The pay bill number for the entry is looked up by the entry's pay id in the
					// map built from all results.
					DynamicObject payBill = payBillMap.get(entryInfo.getPayId());
					entry.set("e_paybillno", payBill.getString("billno"));
				}
				// SUCCESS moves the bill to paying and ROLLBACK back to scheduled; either way the
				// stored error state and attempt count are cleared.
				String scheStatus = result.getStatus() == RpcStatus.SUCCESS
						? ScheStatusEnum.PAYING.getValue() : ScheStatusEnum.YETSCHEDULE.getValue();
				paySche.set("schedulstatus", scheStatus);
				paySche.set("payrespstatus", null);
				paySche.set("payerrmsg", null);
				paySche.set("payerrmsg_TAG", null);
				paySche.set("fixcnt", 0);
				PayScheBillPayHandler.setPayBillNo(paySche);
			} else if(originIdSet.contains(result.getPayScheId())) {
				paySche.set("payrespstatus", PayScheRespEnum.PUSH_ERR.getValue());
				// The short field is capped at 255 characters while payerrmsg_TAG keeps the full
				// message.
				paySche.set("payerrmsg", StringUtils.maxString(result.getErrMsg(), 255));
				paySche.set("payerrmsg_TAG", result.getErrMsg());
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, paySche.getPkValue(), paySche.getDynamicObjectType().getName());
				operateErrorInfo.setMessage(paySche.get("billno") + ":" + result.getErrMsg());
				errorInfoList.add(operateErrorInfo);
			}
		}

		// Saves every reloaded bill, including those whose result was skipped or matched neither
		// branch.
		SaveServiceHelper.save(allDataFromDB);
	}

	@Override
	public void onReturnOperation(IOperationResult e) throws KDException {
		// The parent's handling runs first, then the errors collected in afterProcess are
		// appended.
		super.onReturnOperation(e);
		for (OperateErrorInfo operateErrorInfo : errorInfoList) {
			e.addErrorInfo(operateErrorInfo);
		}
	}
}
