// Host stand-in: the data model a page holds over one bill (the host's implementation of IDataModel).
package host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;

public class PageModel implements IDataModel {
    private final DynamicObject dataEntity;

    public PageModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return dataEntity.getDynamicObjectCollection(entryName);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        for (DynamicProperty prop : dataEntity.getDynamicObjectType().getProperties()) {
            if (prop instanceof EntryProp && ((EntryProp) prop).getItemType().getProperty(name) != null) {
                getEntryEntity(prop.getName()).get(rowIndex).set(name, value);
                return;
            }
        }
        dataEntity.set(name, value);
    }

    /** Property-change handling is not modelled here, so there is nothing to turn off. */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }
}
