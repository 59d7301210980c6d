/*
 * Finds schedule bills that share an entrust payment with the given schedule bills, using two
 * queries on psd_schedulebill. The first reads the entrust payment ids of the given bills. The
 * second returns every bill carrying one of those ids whose status is not excluded.
 */
package kd.tmc.psd.business.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.psd.common.enums.ScheStatusEnum;

/**
 * 付款排程单工具
 */
public class PayScheduleUtil {

    /**
     * 与所给排程单出自同一委托付款的排程单（含所给排程单本身）：每行 id、billno、entrustpayid。
     * 已转下期、已重新排程、已退单的排程单不计。
     */
    public static DynamicObjectCollection querySameEntrustScheduleBill(List<Long> scheduleBillIds) {
        // Bills with entrustpayid 0 are filtered out, so a bill without an entrust payment adds no
        // id.
        Set<Long> entrustPayIds = QueryServiceHelper.query("psd_schedulebill", "entrustpayid",
                        new QFilter[]{new QFilter("id", "in", scheduleBillIds), new QFilter("entrustpayid", "!=", 0L)})
                .stream().map(b -> b.getLong("entrustpayid")).collect(Collectors.toSet());
        // With no id there is nothing to match, so an empty collection is returned without the
        // second query.
        if (entrustPayIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        Set<String> excludeStatusSet = new HashSet<>(4);
        excludeStatusSet.add(ScheStatusEnum.TONEXT.getValue());
        excludeStatusSet.add(ScheStatusEnum.AFRESHSCHE.getValue());
        excludeStatusSet.add(ScheStatusEnum.YETCHARGEBACK.getValue());
        return QueryServiceHelper.query("psd_schedulebill", "id,billno,entrustpayid", new QFilter[]{
                new QFilter("entrustpayid", "in", entrustPayIds),
                new QFilter("schedulstatus", "not in", excludeStatusSet)
        });
    }
}
