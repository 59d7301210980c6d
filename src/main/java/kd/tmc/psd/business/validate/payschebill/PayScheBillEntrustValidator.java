/*
 * Rejects payment schedule bills whose entrust payment already has more than one active schedule
 * bill. Batch bills are grouped by entrust payment id. One query then counts the stored
 * psd_schedulebill rows per id, leaving out three statuses. Every batch bill under an id with a
 * count above one gets an error.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.common.enums.ScheStatusEnum;

/**
 * @Description 排程单基于委托付款的校验
 */
public class PayScheBillEntrustValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(4);
        selector.add("entrustpayid");
        selector.add("billno");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // <委托付款id, 对应的排程单>
        Map<Long, List<ExtendedDataEntity>> entrustPayIdMap = new HashMap<>(16);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 基于委托付款单生成的
            long entrustPayId = dataEntity.getLong("entrustpayid");
            // Bills without an entrust payment id are never grouped, so they are never checked.
            if (EmptyUtil.isNoEmpty(entrustPayId)) {
                entrustPayIdMap.computeIfAbsent(entrustPayId, k -> new ArrayList<>()).add(extendedDataEntity);
            }
        }
        // With no entrust-based bills in the batch, the query is skipped.
        if (entrustPayIdMap.isEmpty()) {
            return;
        }
        // 是否存在有 委托付款的相关记录
        Set<String> excludeStatusSet = new HashSet<>(4);
        // Bills in these three statuses are left out of the count, so only the remaining schedule
        // bills count toward the limit.
        excludeStatusSet.add(ScheStatusEnum.TONEXT.getValue());
        excludeStatusSet.add(ScheStatusEnum.AFRESHSCHE.getValue());
        excludeStatusSet.add(ScheStatusEnum.YETCHARGEBACK.getValue());
        // The count comes from stored rows, so it includes bills of this batch only if they are
        // already saved.
        DynamicObjectCollection sameEntrustBills = QueryServiceHelper.query("psd_schedulebill",
                String.join(",", "id", "entrustpayid"), new QFilter[]{
                        new QFilter("entrustpayid", "in", entrustPayIdMap.keySet()),
                        new QFilter("schedulstatus", "not in", excludeStatusSet)
                });
        if (EmptyUtil.isEmpty(sameEntrustBills)) {
            return;
        }
        // 统计，同一个委托付款id，存在的排程单有  [委托付款id]-[数量]
        Map<Long, Long> entrustPayIdCountMap = sameEntrustBills.stream().collect(Collectors.groupingBy(
                b -> b.getLong("entrustpayid"),
                Collectors.counting()
        ));
        // 同一委托付款生成了多张排程单的，不支持进行付款排程
        for (Map.Entry<Long, List<ExtendedDataEntity>> entry : entrustPayIdMap.entrySet()) {
            Long entrustPayId = entry.getKey();
            // If entrust id 7 has stored bills A and B, both in counted statuses, the count is 2
            // and every batch bill under 7 is flagged. If B is in TONEXT, the count is 1 and none
            // are flagged.
            if (entrustPayIdCountMap.getOrDefault(entrustPayId, 0L) > 1) {
                for (ExtendedDataEntity extendedDataEntity : entry.getValue()) {
                    // The bill number is passed as an argument to loadKDString and fills the {0}
                    // placeholder.
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("付款排程单“{0}”由有多条明细的委托付款单生成，不支持进行付款排程。", "PayScheBillEntrustValidator_1", "tmc-psd-business", extendedDataEntity.getDataEntity().getString("billno")));
                }
            }
        }
    }

}
