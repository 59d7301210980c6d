// Stand-in for the draft application's (cdm) lock service: locks, releases and hands over drafts, keeping lock logs.
package host.cdm;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public class LockDraftService {
    private static final String DRAFT = "cdm_draftbillf7";
    private static final String LOG = "cdm_draftbilllog";
    private static final String DELETE = "delete";

    /** Locks (operateType not delete) or releases (delete) each request's drafts for its source bill. */
    public String lockOrReleaseBill(String lockInfos) {
        return apply(lockInfos, false, (info, sub, result) -> {
            if (DELETE.equals(sub.getString("operateType"))) {
                release(info, sub);
            } else {
                lock(info, sub, info.getLong("sourceBillId"), info.getString("sourceBillType"), result);
            }
        });
    }

    /** Locks every draft of each request on the log it names (a new log under that id when it is not stored). */
    public String lockBillsByLog(String lockInfos) {
        return apply(lockInfos, false, (info, sub, result) ->
                lock(info, sub, info.getLong("sourceBillId"), info.getString("sourceBillType"), result));
    }

    /** Writes the amounts (and trade status) of each request's drafts into their stored logs. */
    public String updateBillsByLog(String lockInfos) {
        JSONArray results = new JSONArray();
        for (JSONObject info : infos(lockInfos)) {
            JSONObject result = result(info);
            boolean known = true;
            for (JSONObject sub : subs(info)) {
                DynamicObject log = Store.find(LOG, id(sub.getLong("billLogId")));
                known &= log != null && log.getLong("draftbillid") == id(sub.getLong("billId"));
            }
            if (known && !refused(info, null)) {
                for (JSONObject sub : subs(info)) {
                    DynamicObject log = Store.find(LOG, sub.getLong("billLogId"));
                    log.set("dealamount", sub.getBigDecimal("dealAmount"));
                    if (sub.getString("billTradeStatus") != null) {
                        log.set("billtradestatus", sub.getString("billTradeStatus"));
                    }
                    Store.update(log);
                    result.getJSONObject("billIdLogIdMap").put(String.valueOf(sub.getLong("billId")), log.getPkValue());
                }
                result.put("success", true);
            }
            results.add(result);
        }
        return results.toJSONString();
    }

    /** Moves each request's draft locks and their logs from the source bill to the target bill. */
    public String changeBillLockInfo(String lockInfos) {
        return apply(lockInfos, true, (info, sub, result) ->
                lock(info, sub, info.getLong("targetBillId"), info.getString("targetBillType"), result));
    }

    private interface SubAction {
        void run(JSONObject info, JSONObject sub, JSONObject result);
    }

    /** Runs the action on every draft of each request that is not refused, and answers the results. */
    private static String apply(String lockInfos, boolean toTarget, SubAction action) {
        JSONArray results = new JSONArray();
        for (JSONObject info : infos(lockInfos)) {
            JSONObject result = result(info);
            if (!refused(info, toTarget ? info.getLong("targetBillId") : null)) {
                for (JSONObject sub : subs(info)) {
                    action.run(info, sub, result);
                }
                result.put("success", true);
            }
            results.add(result);
        }
        return results.toJSONString();
    }

    private static List<JSONObject> infos(String lockInfos) {
        List<JSONObject> list = new ArrayList<>();
        for (Object info : JSON.parseArray(lockInfos)) {
            list.add((JSONObject) info);
        }
        return list;
    }

    private static List<JSONObject> subs(JSONObject info) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray subs = info.getJSONArray("lockSubInfoList");
        if (subs != null) {
            for (Object sub : subs) {
                list.add((JSONObject) sub);
            }
        }
        return list;
    }

    private static JSONObject result(JSONObject info) {
        JSONObject result = new JSONObject(true);
        result.put("sourceBillId", info.getLong("sourceBillId"));
        result.put("success", false);
        result.put("billIdLogIdMap", new JSONObject(true));
        return result;
    }

    /** True when a draft of the request is not stored or is locked by a bill other than the source (or the target). */
    private static boolean refused(JSONObject info, Long targetBillId) {
        String source = String.valueOf(info.getLong("sourceBillId"));
        String target = String.valueOf(targetBillId);
        for (JSONObject sub : subs(info)) {
            DynamicObject draft = Store.find(DRAFT, id(sub.getLong("billId")));
            if (draft == null) {
                return true;
            }
            String owner = draft.getString("locksourcebillid");
            if (draft.getBoolean("isendorsepay") && !owner.isEmpty() && !owner.equals(source) && !owner.equals(target)) {
                return true;
            }
        }
        return false;
    }

    /** Locks the draft for the owner; its log is the one named, else the source's log of the draft, else a new one (under the named id when that is free). */
    private static void lock(JSONObject info, JSONObject sub, Long ownerId, String ownerType, JSONObject result) {
        long draftId = sub.getLong("billId");
        DynamicObject draft = Store.find(DRAFT, draftId);
        draft.set("isendorsepay", true);
        draft.set("locksourcebillid", String.valueOf(ownerId));
        draft.set("locksourcebilltype", ownerType);
        Store.update(draft);

        DynamicObject log = findLog(draftId, sub.getLong("billLogId"), info.getLong("sourceBillId"));
        if (log == null) {
            log = new DynamicObject(EntityMetadataCache.getDataEntityType(LOG));
            log.set("draftbillid", draftId);
            if (Store.find(LOG, id(sub.getLong("billLogId"))) == null) {
                log.set("id", sub.getLong("billLogId"));
            }
        }
        log.set("sourcebillid", ownerId);
        log.set("sourcebilltype", ownerType);
        log.set("bizbillno", info.getString("bizBillNo"));
        log.set("billtrade", sub.getString("billTrade"));
        log.set("billtradestatus", sub.getString("billTradeStatus"));
        log.set("dealamount", sub.getBigDecimal("dealAmount"));
        Store.save(log);
        result.getJSONObject("billIdLogIdMap").put(String.valueOf(draftId), log.getPkValue());
    }

    /** Clears the draft's lock when the source holds it and removes the source's log of the draft. */
    private static void release(JSONObject info, JSONObject sub) {
        long draftId = sub.getLong("billId");
        DynamicObject draft = Store.find(DRAFT, draftId);
        if (draft.getString("locksourcebillid").equals(String.valueOf(info.getLong("sourceBillId")))) {
            draft.set("isendorsepay", false);
            draft.set("locksourcebillid", null);
            draft.set("locksourcebilltype", null);
            Store.update(draft);
        }
        DynamicObject log = findLog(draftId, sub.getLong("billLogId"), info.getLong("sourceBillId"));
        if (log != null) {
            Store.delete(LOG, log.getPkValue());
        }
    }

    private static DynamicObject findLog(long draftId, Long logId, Long sourceBillId) {
        DynamicObject named = Store.find(LOG, id(logId));
        if (named != null && named.getLong("draftbillid") == draftId) {
            return named;
        }
        for (DynamicObject log : Store.all(LOG)) {
            if (log.getLong("draftbillid") == draftId && log.getLong("sourcebillid") == id(sourceBillId)) {
                return log;
            }
        }
        return null;
    }

    private static long id(Long id) {
        return id == null ? 0L : id;
    }
}
