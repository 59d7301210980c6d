/*
 * Eventual-consistency step that writes electronic bank payment numbers and ids back to payment
 * schedule bills whose paybill entries reference the paid bills. It reads two maps from the
 * parameter, loads the matching schedule bills, sets the header fields for each matching entry and
 * saves the bills. It returns null in every path.
 */
package kd.tmc.psd.business.service.paysche.rpc;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.psd.common.enums.BillTypeEnum;

public class SyncEBankPayInfoToSchedule extends EventualConsistencyService {
	
	@Override
	public DtxResponse execute(Object param, Object context) throws Exception {
		CommonParam commonParam = (CommonParam) param;
		// The keys are matched against entry e_payid, and each value is then used as the key into
		// eBankBillIdsToNos.
		Map<Long, Long> eBankBillIdsToBillIds = (Map<Long, Long>) commonParam.get("eBankBillIdsToBillIds");
		Map<Object, String> eBankBillIdsToNos = (Map<Object, String>) commonParam.get("eBankBillIdsToNos");

		// 回写排程单数据
		QFilter qEPayIds = new QFilter("entrys.e_payid", "in", eBankBillIdsToBillIds.keySet());
		QFilter qBillType = new QFilter("entrys.e_billtype", "=", BillTypeEnum.PAYBILL.getValue());
		DynamicObject[] payScheBills = BusinessDataServiceHelper.load("psd_schedulebill",
				"id, ebankpayno, ebankpayid, entrys, entrys.e_payid", new QFilter[] { qEPayIds, qBillType });
		if (payScheBills.length == 0) {
			return null;
		}
		for (DynamicObject payScheBill : payScheBills) {
			DynamicObjectCollection entrys = payScheBill.getDynamicObjectCollection("entrys");
			for (DynamicObject entry : entrys) {
				long payBillId = entry.getLong("e_payid");
				// A loaded bill may also have entries that reference other ids, so each entry is
				// checked again here.
				if (!eBankBillIdsToBillIds.containsKey(payBillId)) {
					continue;
				}

				Long eBankPayId = eBankBillIdsToBillIds.get(payBillId);
				String eBankPayNo = eBankBillIdsToNos.get(eBankPayId);
				// These fields sit on the bill header, so when several entries match, the last
				// entry's values are the ones kept.
				payScheBill.set("ebankpayno", eBankPayNo);
				payScheBill.set("ebankpayid", eBankPayId);
			}
		}
		SaveServiceHelper.save(payScheBills);
		return null;
	}
}
