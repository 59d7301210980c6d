// Stand-in for the host platform's page data model: the page's bill and its entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObjectCollection getEntryEntity(String entryName);

    /** Sets a field of the entry row (or of the header when the field is a header field). */
    void setValue(String name, Object value, int rowIndex);

    void beginInit();

    void endInit();
}
