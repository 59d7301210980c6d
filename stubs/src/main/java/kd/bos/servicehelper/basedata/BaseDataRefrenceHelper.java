// Stand-in for the host platform's reference check: finds stored records whose reference fields point at the ids.
package kd.bos.servicehelper.basedata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import host.Store;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class BaseDataRefrenceHelper {

    /**
     * includeEntities, excludeEntities and option are ignored here, so every stored entity with
     * metadata is scanned, unlike the host platform, which honours the include and exclude sets.
     */
    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entityName, Object[] pks,
            Set<String> includeEntities, Set<String> excludeEntities, OperateOption option) {
        Set<String> ids = Arrays.stream(pks).map(String::valueOf).collect(Collectors.toSet());
        Map<Object, BaseDataCheckRefrenceResult> found = new HashMap<>();
        for (String other : Store.entityNames()) {
            if (!EntityMetadataCache.exists(other)) {
                continue;
            }
            for (DynamicObject obj : Store.all(other)) {
                for (Object pk : references(obj, entityName)) {
                    if (ids.contains(String.valueOf(pk)) && !found.containsKey(pk)) {
                        found.put(pk, new BaseDataCheckRefrenceResult());
                    }
                }
            }
        }
        return found;
    }

    private static List<Object> references(DynamicObject obj, String entityName) {
        List<Object> pks = new java.util.ArrayList<>();
        DynamicObjectType type = obj.getDynamicObjectType();
        for (DynamicProperty prop : type.getProperties()) {
            if (prop instanceof BasedataProp && entityName.equals(((BasedataProp) prop).getBaseEntityId()) && obj.getRaw(prop.getName()) != null) {
                pks.add(Long.valueOf(String.valueOf(obj.getRaw(prop.getName()) instanceof DynamicObject
                        ? ((DynamicObject) obj.getRaw(prop.getName())).getPkValue() : obj.getRaw(prop.getName()))));
            } else if (prop instanceof EntryProp || (prop instanceof MulBasedataProp && entityName.equals(((MulBasedataProp) prop).getBaseEntityId()))) {
                for (DynamicObject row : obj.getDynamicObjectCollection(prop.getName())) {
                    pks.addAll(references(row, entityName));
                }
            }
        }
        return pks;
    }
}
