// Stand-in for the host platform's multi-reference field: rows of fbasedataid/fbasedataid_id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Each row type is built here with id, fbasedataid and fbasedataid_id fields.
 */
public class MulBasedataProp extends DynamicProperty {
    private final String baseEntityId;
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, "mulbasedata");
        this.baseEntityId = baseEntityId;
        this.itemType = new DynamicObjectType(name);
        itemType.addProperty(new DynamicProperty("id", "long"));
        itemType.addProperty(new BasedataProp("fbasedataid", "basedata", baseEntityId));
        itemType.addProperty(new DynamicProperty("fbasedataid_id", "long"));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
