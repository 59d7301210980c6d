/*
 * Collects the base-data ids referenced by a list of payment schedule calculation models and loads
 * them at construction in one cached batch per entity type. Lookups are then answered from that
 * in-memory map. The calc entry type supplies the property metadata: it says whether a value is a
 * single, multi or item-class reference and which entity it points to. All loading happens in the
 * constructor, so lookups never reach the cache or database. They only see ids that were present
 * when the provider was built.
 */
package kd.tmc.psd.business.service.paysche.data.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PaySchePropVal;
import kd.tmc.psd.common.untils.StringUtils;

public class PayScheBaseDataProvider implements IBaseDataProvider {

    /**
     * Maps entity type to a map of id to record. It is filled only by initDataMap, and an entity
     * type with no collected ids gets no entry.
     */
    private Map<String, Map<Object, DynamicObject>> baseDataMap = new HashMap<>();

    private DynamicObjectType calcEntryProp = PayScheCalcModel.getCalcEntryType();

    public PayScheBaseDataProvider(List<PayScheCalcModel> calcModelList) {
        initDataMap(calcModelList);
    }

    private void initDataMap(List<PayScheCalcModel> calcModelList) {
        //按实体类型汇总基础资料id
        Map<String, Set<Object>> baseDataIdMap = new HashMap<>();
        for (PayScheCalcModel calcModel : calcModelList) {
            for (PaySchePropVal propVal : calcModel.getDataMap().values()) {
                // A value is skipped when its property is not on the calc entry type or its data
                // is null.
                DynamicProperty scheEntryProp = calcEntryProp.getProperty(propVal.getScheCalcProp());
                List<Object> idList = new ArrayList<>();
                String entityType;
                if (scheEntryProp != null && propVal.getData() != null) {
                    if (scheEntryProp instanceof BasedataProp) {
                        //多类别基础资料的实体类型取自类型属性的值
                        if (scheEntryProp instanceof ItemClassProp) {
                            // An item-class reference keeps its target entity in a sibling type
                            // property, so the type is read from that property's value on the same
                            // model instead of from metadata.
                            entityType = (String) calcModel.getCalcPropVal(((ItemClassProp) scheEntryProp).getTypePropName());
                        } else {
                            entityType = ((BasedataProp) scheEntryProp).getBaseEntityId();
                        }
                        idList.add(propVal.getData());
                    } else if (scheEntryProp instanceof MulBasedataProp) {
                        entityType = ((MulBasedataProp) scheEntryProp).getBaseEntityId();
                        // A multi-base-data value is held as a list of ids, and every id in it
                        // joins the set.
                        idList.addAll((List<Object>) propVal.getData());
                    } else {
                        continue;
                    }
                    // The returned value, not the raw type, becomes the map key, and a null result
                    // drops these ids.
                    entityType = StringUtils.checkEntityType(entityType, "cas_recbill_f7", "cas_recbill");

                    if (idList.size() > 0 && entityType != null) {
                        // The set merges duplicate ids across models, so each record is requested
                        // only once per entity type.
                        Set<Object> idSet = baseDataIdMap.computeIfAbsent(entityType, key -> new HashSet<>());
                        idSet.addAll(idList);
                    }
                }
            }
        }
        //按实体类型从缓存批量加载基础资料
        for (Map.Entry<String, Set<Object>> entry : baseDataIdMap.entrySet()) {
            String entityType = entry.getKey();
            Set<Object> idSet = entry.getValue();
            if (idSet.size() > 0) {
                // There is one cache call per entity type; for example, ids from three models
                // spread over two types give two calls.
                Map<Object, DynamicObject> dataMap = TmcDataServiceHelper.loadFromCache(idSet.toArray(), entityType);
                baseDataMap.put(entityType, dataMap);
            }
        }
    }

    @Override
    public List<DynamicObject> getMultiBaseData(String entityType, List<Object> idList) {
        // The result keeps the order of idList. Ids that were not loaded are skipped, and a
        // repeated id yields the same record twice.
        List<DynamicObject> dataList = new ArrayList<>();
        if (idList == null || idList.size() == 0) {
            return dataList;
        }
        Map<Object, DynamicObject> dataMap = baseDataMap.get(entityType);
        if (dataMap == null) {
            return dataList;
        }
        for (Object id : idList) {
            DynamicObject data = dataMap.get(id);
            if (data != null) {
                dataList.add(data);
            }
        }
        return dataList;
    }

    @Override
    public DynamicObject getBaseData(String entityType, Object id) {
        if (id == null) {
            return null;
        }
        // Null is returned both for an entity type that was never loaded and for an unknown id.
        Map<Object, DynamicObject> dataMap = baseDataMap.get(entityType);
        DynamicObject data = null;
        if (dataMap != null) {
            data = dataMap.get(id);
        }
        return data;
    }

    public DynamicObjectType getCalcEntryProp() {
        return calcEntryProp;
    }
}
