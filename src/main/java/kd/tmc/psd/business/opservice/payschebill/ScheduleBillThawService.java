/*
 * Unfreezes schedule bills by setting freezestatus to UnFrozen. When the operation passes an
 * expectDateStr variable, it also moves expectdate to that date. As with freezing, a bill with a
 * batch number pulls in every psd_schedulebill in that batch, so the whole batch is thawed
 * together. Bills without a batch number are handled one by one, and all changed bills are saved
 * in one call.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.common.enums.FreezeStatusEnum;

public class ScheduleBillThawService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selectors = new ArrayList<>(4);
        selectors.add("id");
        selectors.add("batchnum");
        selectors.add("freezestatus");
        // expectdate is loaded because setVal may overwrite it.
        selectors.add("expectdate");
        return selectors;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> updateDataEntities = new ArrayList<>();
        // 获取参数
        String expectDateStr = getOperationVariable().getOrDefault("expectDateStr", "");
        // A supplied value must match the yyyy-MM-dd pattern, because it is parsed with exactly
        // that format.
        Date expectDate = EmptyUtil.isEmpty(expectDateStr) ? null : DateUtils.stringToDate(expectDateStr, "yyyy-MM-dd");
        // 按是否有批次号分组
        Map<Boolean, List<DynamicObject>> batchNumMap = Arrays.stream(dataEntities).collect(Collectors.groupingBy(o -> EmptyUtil.isEmpty(o.getString("batchnum"))));
        // 包含批次号批量处理
        List<DynamicObject> batchBills = batchNumMap.get(Boolean.FALSE);
        if (EmptyUtil.isNoEmpty(batchBills)) {
            Set<String> batchNums = batchBills.stream().map(o -> o.getString("batchnum")).collect(Collectors.toSet());
            String selected = batchBills.get(0).getDataEntityType().getProperties().stream().map(IMetadata::getName).collect(Collectors.joining(","));
            // Loads every bill in the selected batches, including members that were not selected,
            // with the same fields as the selected bills.
            DynamicObject[] scheduleBillArr = BusinessDataServiceHelper.load("psd_schedulebill", selected, new QFilter[]{new QFilter("batchnum", "in", batchNums)});

            for (DynamicObject scheduleBill : scheduleBillArr) {
                // The same expectDate is applied to every bill, so a whole batch receives one new
                // date.
                setVal(scheduleBill, expectDate);
                updateDataEntities.add(scheduleBill);
            }
        }
        // 不包含批次号单独处理
        List<DynamicObject> notBatchBills = batchNumMap.get(Boolean.TRUE);
        if (EmptyUtil.isNoEmpty(notBatchBills)) {
            for (DynamicObject dataEntity : notBatchBills) {
                setVal(dataEntity, expectDate);
                updateDataEntities.add(dataEntity);
            }
        }
        // Both groups are written in a single save, which is skipped when nothing changed.
        if (!updateDataEntities.isEmpty()) {
            SaveServiceHelper.save(updateDataEntities.toArray(new DynamicObject[0]));
        }
    }

    private static void setVal(DynamicObject dataEntity, Date expectDate) {
        dataEntity.set("freezestatus", FreezeStatusEnum.UnFrozen.getValue());
        // A null date keeps each bill's existing expectdate, so a thaw without the variable
        // changes only the status.
        if (expectDate != null) {
            dataEntity.set("expectdate", expectDate);
        }
    }

}
