/*
 * Manually freezes schedule bills by setting freezestatus to ManualFrozen and saving them. A bill
 * that has a batch number brings in every psd_schedulebill in the same batch, so freezing one
 * member freezes the whole batch. Bills with no batch number are frozen one by one. All changed
 * bills are saved together at the end.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.common.enums.FreezeStatusEnum;

public class ScheduleBillFreezeService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Only these fields are loaded for the selected bills, which is enough to group them and
        // to set the status.
        List<String> selectors = new ArrayList<>(3);
        selectors.add("id");
        selectors.add("batchnum");
        selectors.add("freezestatus");
        return selectors;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> updateDataEntities = new ArrayList<>();
        // 按是否有批次号分组
        Map<Boolean, List<DynamicObject>> batchNumMap = Arrays.stream(dataEntities).collect(Collectors.groupingBy(o -> EmptyUtil.isEmpty(o.getString("batchnum"))));
        // 包含批次号批量处理
        List<DynamicObject> batchBills = batchNumMap.get(Boolean.FALSE);
        // groupingBy creates a key only for a group that actually occurs, so get can return null
        // when no bill falls on that side; the list is checked before use.
        if (EmptyUtil.isNoEmpty(batchBills)) {
            Set<String> batchNums = batchBills.stream().map(o -> o.getString("batchnum")).collect(Collectors.toSet());
            // Builds the field list from the first selected bill's entity type, so the reloaded
            // batch members carry the same properties as the selected bills when they are saved.
            String selected = batchBills.get(0).getDataEntityType().getProperties().stream().map(IMetadata::getName).collect(Collectors.joining(","));
            // Reloads by batch number, which also brings in unselected batch members; a selected
            // bill comes back here as a freshly loaded object and is saved in that form, not as
            // the one passed in.
            DynamicObject[] scheduleBillArr = BusinessDataServiceHelper.load("psd_schedulebill", selected, new QFilter[]{new QFilter("batchnum", "in", batchNums)});
            for (DynamicObject scheduleBill : scheduleBillArr) {
                setVal(scheduleBill);
                updateDataEntities.add(scheduleBill);
            }
        }
        // 不包含批次号单独处理
        List<DynamicObject> notBatchBills = batchNumMap.get(Boolean.TRUE);
        if (EmptyUtil.isNoEmpty(notBatchBills)) {
            for (DynamicObject dataEntity : notBatchBills) {
                setVal(dataEntity);
                updateDataEntities.add(dataEntity);
            }
        }
        if (!updateDataEntities.isEmpty()) {
            // One save covers both groups, and nothing is saved when the list is empty.
            SaveServiceHelper.save(updateDataEntities.toArray(new DynamicObject[0]));
        }
    }

    private static void setVal(DynamicObject dataEntity) {
        dataEntity.set("freezestatus", FreezeStatusEnum.ManualFrozen.getValue());
    }
}
