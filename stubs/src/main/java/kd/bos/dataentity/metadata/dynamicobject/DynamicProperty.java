// Stand-in for the host platform's field of an entity type: its name and value type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IMetadata;

public class DynamicProperty implements IMetadata {
    private final String name;
    /** text, integer, long, decimal, boolean, date, basedata, itemclass, mulbasedata or entry */
    private final String type;

    public DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The value of this property on the given entity. */
    public Object getValue(Object dataEntity) {
        return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(name);
    }

    public String getType() {
        return type;
    }
}
