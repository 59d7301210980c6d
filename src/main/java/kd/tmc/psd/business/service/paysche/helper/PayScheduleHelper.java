/*
 * Removes payment information entries from payment schedule bills after a remote call reports
 * which payment entry ids were deleted. Entries are matched on e_payentryid. The
 * deletePaySchePayBillEntry overloads first trim the caller's bills in memory. They then load
 * every stored schedule bill that shares a source bill number, with only the id, entry and bill
 * number fields, trim those the same way and save them in one batch. The list overload merges the
 * id sets of several results. deletePayingPayBillEntry instead changes only the stored copies of
 * the caller's own bills, and only entries whose type is schebill.
 */
package kd.tmc.psd.business.service.paysche.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayRpcResult;
import kd.tmc.psd.common.enums.BillTypeEnum;

/**
 * 排程单付款信息分录删除助手
 */
public class PayScheduleHelper {
	private final static Log logger = LogFactory.getLog(PayScheduleHelper.class);

	private PayScheduleHelper() {
	}

	/**
	 * Holder class: the JVM creates INSTANCE once, on the first call to getInstance.
	 */
	static class Singleton {
		private final static PayScheduleHelper INSTANCE = new PayScheduleHelper();
	}

	public static PayScheduleHelper getInstance() {
		return Singleton.INSTANCE;
	}
	
	/**
	 * 删除本排程单及同源单的其他排程单中的付款信息分录
	 * @param dataEntities 排程单
	 * @param rpcResult 远程调用结果信息
	 */
	public void deletePaySchePayBillEntry(DynamicObject[] dataEntities, PayRpcResult rpcResult) {
		if (rpcResult.getDelEntryIdSet() == null) {
			return;
		}
		// 需要删除的付款信息分录id
		Set<Long> delPayEntryIdSet = rpcResult.getDelEntryIdSet();
		// 不用继续查询数据库了
		if (delPayEntryIdSet == null || delPayEntryIdSet.size() <= 0) {
			return;
		}
		List<String> sourceBillNumbers = new ArrayList<>(dataEntities.length);
		List<String> billNos = new ArrayList<>(dataEntities.length);
		for (DynamicObject paySche : dataEntities) {
			DynamicObjectCollection entryList = paySche.getDynamicObjectCollection("entrys");
			// The caller's bills are changed in memory only, and this method does not save them.
			// The save below writes just the loaded copies.
			entryList.removeIf(entry -> delPayEntryIdSet.contains(entry.getLong("e_payentryid")));
			sourceBillNumbers.add(paySche.getString("sourcebillnumber"));
			billNos.add(paySche.getString("billno"));
		}
		logger.info("查询其它排程单中是否存在付款信息分录信息，查询条件：源单编码：{}, 非本单据编号:{}", sourceBillNumbers, billNos);
		// The list may hold repeated numbers when several bills share one source.
		QFilter query = new QFilter("sourcebillnumber", "in", sourceBillNumbers);
		DynamicObject[] payScheduleBills = BusinessDataServiceHelper.load("psd_schedulebill",
				"id,entrys,entrys.e_payentryid,entrys.e_billtype,billno", new QFilter[] { query });
		if (payScheduleBills == null || payScheduleBills.length <= 0) {
			return;
		}
		logger.info("查询到其它排程单中存在付款信息分录信息需要删除");
		for (DynamicObject payScheduleBill : payScheduleBills) {
			DynamicObjectCollection payScheduleBillEntry = payScheduleBill.getDynamicObjectCollection("entrys");
			// Loaded copies of the caller's own bills are skipped, because those bills were
			// already trimmed in memory. The copies are still passed to save, unchanged.
			if (billNos.contains(payScheduleBill.getString("billno"))
					|| payScheduleBillEntry == null || payScheduleBillEntry.size() == 0) {
				continue;
			}
			payScheduleBillEntry.removeIf(entry -> delPayEntryIdSet.contains(entry.getLong("e_payentryid")));
		}
		SaveServiceHelper.save(payScheduleBills);
	}
	
	public void deletePaySchePayBillEntry(DynamicObject[] dataEntities, List<PayRpcResult> rpcResults) {
		// 为空
		if (EmptyUtil.isEmpty(rpcResults) || EmptyUtil.isEmpty(dataEntities)) {
			return;
		}
		// 需要删除的付款信息分录id
		Set<Long> delPayEntryIdSet = rpcResults.stream().map(result -> result.getDelEntryIdSet())
				.filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toSet());

		Set<String> sourceBillNumbers = 
				Arrays.stream(dataEntities)
				.map(bill -> bill.getString("sourcebillnumber"))
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
		
		Set<String> billNos = 
				Arrays.stream(dataEntities)
				.map(bill -> bill.getString("billno"))
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());

		Arrays.stream(dataEntities).forEach(payScheduleBill -> {
			DynamicObjectCollection payScheduleBillEntry = payScheduleBill.getDynamicObjectCollection("entrys");
			if (EmptyUtil.isNoEmpty(payScheduleBillEntry)) {
				payScheduleBillEntry.removeIf(entry -> delPayEntryIdSet.contains(entry.getLong("e_payentryid")));
			}
		});
		// With no source numbers there is nothing to query, so only the in-memory trim takes
		// place.
		if (EmptyUtil.isEmpty(sourceBillNumbers)) {
			return;
		}
		QFilter query = new QFilter("sourcebillnumber", "in", sourceBillNumbers);
		DynamicObject[] payScheduleBills = BusinessDataServiceHelper.load("psd_schedulebill",
				"id,entrys,entrys.e_payentryid,entrys.e_billtype,billno", new QFilter[] { query });
		if (EmptyUtil.isEmpty(payScheduleBills)) {
			return;
		}
		// This keeps the same split as the single-result overload: loaded copies of the caller's
		// bills stay as they are, other bills lose their matching entries, and every loaded bill
		// is saved.
		Arrays.stream(payScheduleBills).filter(bill -> !billNos.contains(bill.getString("billno")))
				.forEach(payScheduleBill -> {
					DynamicObjectCollection payScheduleBillEntry = payScheduleBill.getDynamicObjectCollection("entrys");
					if (EmptyUtil.isNoEmpty(payScheduleBillEntry)) {
						payScheduleBillEntry.removeIf(entry -> delPayEntryIdSet.contains(entry.getLong("e_payentryid")));
					}
				});
		SaveServiceHelper.save(payScheduleBills);
	}
	
	/**
	 * 删除本排程单中单据类型为schebill的指定付款信息分录
	 * @param dataEntities 排程单
	 * @param delEntryIdSet 需要删除的付款信息分录id
	 */
	public void deletePayingPayBillEntry(DynamicObject[] dataEntities, Set<Long> delEntryIdSet) {
		// delEntryIdSet must be non-null, because its size is read before any other check.
		if (delEntryIdSet.size() <= 0) {
			return;
		}
		if (EmptyUtil.isEmpty(dataEntities)) {
			return;
		}
		List<String> sourceBillNumbers = new ArrayList<>(dataEntities.length);
		List<String> billNos = new ArrayList<>(dataEntities.length);
		for (DynamicObject paySche : dataEntities) {
			sourceBillNumbers.add(paySche.getString("sourcebillnumber"));
			billNos.add(paySche.getString("billno"));
		}
		QFilter query = new QFilter("sourcebillnumber", "in", sourceBillNumbers);
		DynamicObject[] payScheduleBills = BusinessDataServiceHelper.load("psd_schedulebill",
				"id,entrys,entrys.e_payentryid,entrys.e_billtype,billno", new QFilter[] { query });
		if (payScheduleBills == null || payScheduleBills.length <= 0) {
			return;
		}
		for (DynamicObject payScheduleBill : payScheduleBills) {
			DynamicObjectCollection payScheduleBillEntry = payScheduleBill.getDynamicObjectCollection("entrys");
			// This is the opposite filter to deletePaySchePayBillEntry: only the stored copies of
			// the caller's own bills are changed. Other bills with the same source are loaded and
			// saved unchanged.
			if (!billNos.contains(payScheduleBill.getString("billno"))
					|| payScheduleBillEntry == null || payScheduleBillEntry.size() == 0) {
				continue;
			}
			// Both conditions must hold; for example, an entry with a matching id but type paybill
			// stays.
			payScheduleBillEntry.removeIf(entry -> delEntryIdSet.contains(entry.getLong("e_payentryid")) && BillTypeEnum.SCHEBILL.getValue().equals(entry.getString("e_billtype")));
		}
		SaveServiceHelper.save(payScheduleBills);
	}
}
