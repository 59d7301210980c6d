// Stand-in for the host platform's save service: writes entities into the store.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    /** Inserts new entities (with new ids for header and entry rows) and replaces existing ones. */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Store.save(obj);
        }
        return dataEntities;
    }

    /** Writes only the properties set since each entity was loaded. */
    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Store.update(obj);
        }
    }
}
