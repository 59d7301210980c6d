// Stand-in for the host platform's main entity type: fields, table alias, stored records and operations.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    private final String alias;
    /** the name of the record set the entity is stored in; several entities may be views of one */
    private final String storeName;
    private final JSONObject operations;

    public MainEntityType(String name, String alias, String storeName, JSONObject operations) {
        super(name);
        this.alias = alias;
        this.storeName = storeName;
        this.operations = operations == null ? new JSONObject() : operations;
    }

    public String getAlias() {
        return alias;
    }

    public String getStoreName() {
        return storeName;
    }

    /** Every field by name: the header's and those of its entries. */
    public Map<String, DynamicProperty> getAllFields() {
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty prop : getProperties()) {
            if (prop instanceof EntryProp) {
                for (DynamicProperty entryField : ((EntryProp) prop).getItemType().getProperties()) {
                    fields.putIfAbsent(entryField.getName(), entryField);
                }
            } else {
                fields.put(prop.getName(), prop);
            }
        }
        return fields;
    }

    /** The binding of an operation: type, name, validators and services; null when none. */
    public JSONObject getOperation(String opKey) {
        return operations.getJSONObject(opKey);
    }
}
