// Stand-in for the host platform's entity state: loaded or new, and the properties set since load.
package kd.bos.dataentity.entity;

import java.util.LinkedHashSet;
import java.util.Set;

public class DataEntityState {
    private boolean fromDatabase;
    private final Set<String> changedProperties = new LinkedHashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        changedProperties.clear();
    }

    /** The properties set since the entity was loaded or saved. */
    public Set<String> getChangedProperties() {
        return changedProperties;
    }
}
