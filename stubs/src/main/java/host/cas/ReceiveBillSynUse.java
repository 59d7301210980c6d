// Stand-in for the cash application's receiveBillSynUse service: marks receiving bills (cas_recbill) used or free.
package host.cas;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReceiveBillSynUse {

    /** Frees the receiving bills of the list from the schedule bill or batch that uses them. */
    public void releaseReceiveBill(String json) {
        synUse(json);
    }

    /** Marks the receiving bills of the list as used by the given schedule bill or batch. */
    public void lockReceiveBill(String json) {
        synUse(json);
    }

    /**
     * Each item: receiveBillId, isUsed and the user, batchNum or else usesourcebill. A bill used by
     * another user refuses the whole list; nothing is written then.
     */
    private void synUse(String json) {
        JSONArray items = JSON.parseArray(json);
        List<DynamicObject> bills = new ArrayList<>(items.size());
        for (Object o : items) {
            JSONObject item = (JSONObject) o;
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(item.getLong("receiveBillId"), "cas_recbill");
            if (bill == null) {
                throw new KDBizException(ResManager.loadKDString("收款单（{0}）不存在。",
                        "ReceiveBillSynUse_0", "tmc-psd-business", item.get("receiveBillId")));
            }
            String batchNum = item.getString("batchNum");
            boolean batched = batchNum != null && !batchNum.isEmpty();
            long sourceBill = batched ? 0L : item.getLongValue("usesourcebill");
            boolean sameUser = batched ? batchNum.equals(bill.getString("usebatchnum"))
                    : sourceBill == bill.getLong("usesourcebill");
            if (bill.getBoolean("isused") && !sameUser) {
                throw new KDBizException(ResManager.loadKDString("收款单（{0}）已被其他单据使用。",
                        "ReceiveBillSynUse_1", "tmc-psd-business", bill.getString("billno")));
            }
            boolean used = item.getBooleanValue("isUsed");
            bill.set("isused", used);
            bill.set("usebatchnum", used && batched ? batchNum : null);
            bill.set("usesourcebill", used ? sourceBill : 0L);
            bills.add(bill);
        }
        SaveServiceHelper.update(bills.toArray(new DynamicObject[0]));
    }
}
