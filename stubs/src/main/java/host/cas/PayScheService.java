// Stand-in for the cash application's payScheService: payment bills (cas_paybill) made from payment schedule bills.
package host.cas;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PayScheService {

    /**
     * Makes one payment bill for each info, or one for the infos of one batch (same batchSeqNo),
     * with an entry row per info paying its cash plus draft amount. The cash settlement type and
     * paying account (bank or cash) are used when the info has a cash amount, else the draft ones.
     * Answers a JSON array of results: SUCCESS per payment bill with payScheId, payBillId and
     * payBillEntryId of each info; ERROR with the schedule id of an info it cannot pay; ROLLBACK
     * with every schedule id of a batch one of whose infos it cannot pay.
     */
    public String pushPayBill(String json) {
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (Object item : JSON.parseArray(json)) {
            JSONObject info = (JSONObject) item;
            String batchSeqNo = info.getString("batchSeqNo");
            String key = batchSeqNo == null || batchSeqNo.isEmpty() ? "sche" + info.getLong("scheId") : "batch" + batchSeqNo;
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(info);
        }
        JSONArray results = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> group : groups.entrySet()) {
            List<JSONObject> infos = group.getValue();
            JSONObject result = new JSONObject(true);
            String errMsg = null;
            for (JSONObject info : infos) {
                errMsg = errMsg == null ? refusal(info) : errMsg;
            }
            if (errMsg != null) {
                result.put("status", group.getKey().startsWith("batch") ? "ROLLBACK" : "ERROR");
                result.put("errPayScheIdList", infos.stream().map(i -> i.getLong("scheId")).toArray());
                result.put("errMsg", errMsg);
            } else {
                result.put("status", "SUCCESS");
                result.put("successList", payBill(infos));
            }
            results.add(result);
        }
        return results.toJSONString();
    }

    private static String refusal(JSONObject info) {
        boolean cash = isCash(info);
        Object scheId = info.get("scheId");
        if (info.getLong(cash ? "settleTypeId" : "draftSettleTypeId") == null) {
            return ResManager.loadKDString("排程单（{0}）没有结算方式，不能生成付款单。", "PayScheService_0", "tmc-psd-business", scheId);
        }
        boolean hasAccount = cash ? info.getLong("acctBankId") != null || info.getLong("cashAcctId") != null
                : info.getLong("draftPayAcctId") != null;
        if (!hasAccount) {
            return ResManager.loadKDString("排程单（{0}）没有付款账户，不能生成付款单。", "PayScheService_1", "tmc-psd-business", scheId);
        }
        return null;
    }

    private static boolean isCash(JSONObject info) {
        BigDecimal scheAmt = info.getBigDecimal("scheAmt");
        return scheAmt != null && scheAmt.signum() != 0;
    }

    private static JSONArray payBill(List<JSONObject> infos) {
        JSONObject first = infos.get(0);
        boolean cash = isCash(first);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("id", DB.genGlobalLongId());
        bill.set("billno", "FK" + bill.getPkValue());
        bill.set("billstatus", "A");
        bill.set("sourcebilltype", "psd_schedulebill");
        bill.set("settletype", first.getLong(cash ? "settleTypeId" : "draftSettleTypeId"));
        bill.set("payeracctbank", first.getLong(cash ? "acctBankId" : "draftPayAcctId"));
        bill.set("payeracctcash", cash ? first.getLong("cashAcctId") : null);
        bill.set("currency", first.getLong("currencyId"));
        bill.set("settletnumber", first.getString("lcarrivalNo"));
        BigDecimal total = BigDecimal.ZERO;
        List<Object> drafts = new ArrayList<>();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
        for (JSONObject info : infos) {
            BigDecimal amount = amount(info, "scheAmt").add(amount(info, "draftBillAmt"));
            DynamicObject entry = entries.addNew();
            entry.set("e_sourcebillid", info.getLong("scheId"));
            entry.set("e_actamt", amount);
            total = total.add(amount);
            if (info.getJSONArray("draftBillIds") != null) {
                drafts.addAll(info.getJSONArray("draftBillIds"));
            }
        }
        bill.set("actpayamt", total);
        bill.set("draftbill", drafts);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        JSONArray successList = new JSONArray();
        for (int i = 0; i < infos.size(); i++) {
            JSONObject success = new JSONObject(true);
            success.put("payScheId", infos.get(i).getLong("scheId"));
            success.put("payBillId", bill.getPkValue());
            success.put("payBillEntryId", entries.get(i).getPkValue());
            successList.add(success);
        }
        return successList;
    }

    private static BigDecimal amount(JSONObject info, String key) {
        BigDecimal amount = info.getBigDecimal(key);
        return amount == null ? BigDecimal.ZERO : amount;
    }

    /**
     * For each schedule bill of the infos: the schedule entries it sent (waitSche) and an entry
     * for each stored payment bill entry that pays it; SUCCESS when such a payment bill exists,
     * else ROLLBACK with the schedule entries only. Answers a JSON array of the results.
     */
    public String fixPayScheBill(String json) {
        JSONArray results = new JSONArray();
        for (Object item : JSON.parseArray(json)) {
            JSONObject info = (JSONObject) item;
            Long scheId = info.getLong("payScheId");
            JSONArray entryList = new JSONArray();
            for (Object entry : info.getJSONArray("entryInfoList")) {
                if (((JSONObject) entry).getBooleanValue("waitSche")) {
                    entryList.add(entry);
                }
            }
            DynamicObjectCollection payEntries = QueryServiceHelper.query("cas_paybill", "id, entry.id as entryid",
                    new QFilter[]{new QFilter("entry.e_sourcebillid", "=", scheId)});
            for (DynamicObject payEntry : payEntries) {
                JSONObject entry = new JSONObject(true);
                entry.put("waitSche", false);
                entry.put("payId", payEntry.getLong("id"));
                entry.put("payEntryId", payEntry.getLong("entryid"));
                entryList.add(entry);
            }
            JSONObject result = new JSONObject(true);
            result.put("payScheId", scheId);
            result.put("status", payEntries.isEmpty() ? "ROLLBACK" : "SUCCESS");
            result.put("entryList", entryList);
            results.add(result);
        }
        return results.toJSONString();
    }

    /**
     * Deletes the payment bills that the charge-backs name (payIdList) and answers one result:
     * SUCCESS; or, when one of them is already audited (C) or paid (D), ERROR with the schedule
     * ids naming such bills and a message per bill, and then nothing is deleted.
     */
    public String deletePayBill(String json) {
        JSONArray infos = JSON.parseArray(json);
        List<Long> payIds = new ArrayList<>();
        for (Object item : infos) {
            JSONArray payIdList = ((JSONObject) item).getJSONArray("payIdList");
            if (payIdList != null) {
                payIds.addAll(payIdList.toJavaList(Long.class));
            }
        }
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", payIds)};
        List<Long> refused = new ArrayList<>();
        List<String> errMsgs = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query("cas_paybill", "id, billno, billstatus", filters)) {
            if ("C".equals(bill.getString("billstatus")) || "D".equals(bill.getString("billstatus"))) {
                refused.add(bill.getLong("id"));
                errMsgs.add(ResManager.loadKDString("付款单（{0}）已审核或已付款，不能删除。", "PayScheService_2", "tmc-psd-business", bill.getString("billno")));
            }
        }
        JSONObject result = new JSONObject(true);
        if (refused.isEmpty()) {
            DeleteServiceHelper.delete("cas_paybill", filters);
            result.put("status", "SUCCESS");
            return result.toJSONString();
        }
        JSONArray errPayScheIds = new JSONArray();
        for (Object item : infos) {
            JSONObject info = (JSONObject) item;
            JSONArray payIdList = info.getJSONArray("payIdList");
            if (payIdList != null && payIdList.toJavaList(Long.class).stream().anyMatch(refused::contains)) {
                errPayScheIds.add(info.getLong("scheId"));
            }
        }
        result.put("status", "ERROR");
        result.put("errPayScheIdList", errPayScheIds);
        result.put("errMsg", String.join("\n", errMsgs));
        return result.toJSONString();
    }
}
