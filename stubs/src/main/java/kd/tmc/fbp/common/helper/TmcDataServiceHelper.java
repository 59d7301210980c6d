// Stand-in for the treasury foundation's data service helper: loads, saves and copies through the host.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        // This stub ignores selectProperties and returns each record with all its properties,
        // whereas the platform's load fills in only the listed properties.
        List<DynamicObject> found = Query.load(entityName, filters, orderBy);
        return (top > 0 && found.size() > top ? found.subList(0, top) : found).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pkArray, type);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type.getName());
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, String entityName) {
        return BusinessDataServiceHelper.loadFromCache(pkArray, entityName);
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        return SaveServiceHelper.save(dataEntities);
    }

    /** A new, unsaved copy: every value and entry row, without ids. */
    public static DynamicObject clone(DynamicObject source) {
        JSONObject copy = Store.toJson(source);
        dropIds(copy);
        DynamicObject clone = Store.toObject(source.getDynamicObjectType(), copy);
        clone.getDataEntityState().setFromDatabase(false);
        return clone;
    }

    private static void dropIds(JSONObject rec) {
        rec.remove("id");
        for (Object value : rec.values()) {
            if (value instanceof JSONArray) {
                for (Object row : (JSONArray) value) {
                    if (row instanceof JSONObject) {
                        dropIds((JSONObject) row);
                    }
                }
            }
        }
    }

    /** The rows of a multi-reference property holding the given records. */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject data, String propName, DynamicObject[] baseDatas) {
        DynamicObjectCollection rows = new DynamicObject(data.getDynamicObjectType()).getDynamicObjectCollection(propName);
        for (DynamicObject baseData : baseDatas) {
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", baseData);
            row.set("fbasedataid_id", baseData.getPkValue());
        }
        return rows;
    }

    public static DynamicObjectCollection generateMultiPropValue(DynamicObject data, DynamicObjectType type, String propName, DynamicObject[] baseDatas) {
        return generateMultiPropValue(new DynamicObject(type), propName, baseDatas);
    }
}
