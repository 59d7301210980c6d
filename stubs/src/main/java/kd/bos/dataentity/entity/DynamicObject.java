// Stand-in for the host platform's data entity: values by property name, dotted paths through references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

/**
 * Keeps property values in a map by name, checked against the type when one is given: set converts
 * each value to the property's type and records it as changed, while load stores it unmarked and
 * keeps a base data reference as a bare id until the first read resolves it through host.Store and
 * caches it. A read of an unset property gives a default for its type (empty text, zero, false, or
 * a new empty row collection that is then kept), a dotted name walks through a reference, and a
 * name ending in _id reads or sets the base data property before it.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    /** A reference read from the store and not yet loaded. */
    private static final class Ref {
        private final Object id;

        private Ref(Object id) {
            this.id = id;
        }
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String name) {
        return type == null ? values.containsKey(name) : type.getProperty(name) != null;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null && type != null && type.getProperty("id") != null ? Long.valueOf(0L) : id;
    }

    public Object get(String name) {
        DynamicProperty prop = type == null ? null : type.getProperty(name);
        if (prop == null) {
            if (type == null || values.containsKey(name)) {
                return values.get(name);
            }
            int dot = name.indexOf('.');
            if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
                Object head = get(name.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                DynamicObject ref = getDynamicObject(name.substring(0, name.length() - 3));
                return ref == null ? Long.valueOf(0L) : ref.getPkValue();
            }
            throw new KDBizException(String.format("%s has no property %s", type.getName(), name));
        }
        Object value = values.get(name);
        if (value instanceof Ref) {
            value = resolve(prop, ((Ref) value).id);
            values.put(name, value);
        }
        return value == null ? defaultValue(prop) : value;
    }

    private Object defaultValue(DynamicProperty prop) {
        switch (prop.getType()) {
            case "text":
                return "";
            case "long":
                return 0L;
            case "integer":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "entry":
            case "mulbasedata":
                DynamicObjectCollection rows = new DynamicObjectCollection(prop instanceof EntryProp
                        ? ((EntryProp) prop).getItemType() : ((MulBasedataProp) prop).getItemType());
                values.put(prop.getName(), rows);
                return rows;
            default:
                return null;
        }
    }

    private Object resolve(DynamicProperty prop, Object id) {
        String entity = prop instanceof ItemClassProp ? getString(((ItemClassProp) prop).getTypePropName())
                : ((BasedataProp) prop).getBaseEntityId();
        return entity == null || entity.isEmpty() ? null : host.Store.reference(entity, id);
    }

    public void set(String name, Object value) {
        DynamicProperty prop = type == null ? null : type.getProperty(name);
        if (prop == null && type != null) {
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                set(name.substring(0, name.length() - 3), value);
                return;
            }
            throw new KDBizException(String.format("%s has no property %s", type.getName(), name));
        }
        values.put(name, prop == null ? value : convert(prop, value));
        state.getChangedProperties().add(name);
    }

    /** Puts a stored value without marking it changed; references stay ids until read. */
    public void load(String name, Object value) {
        DynamicProperty prop = type.getProperty(name);
        values.put(name, prop instanceof BasedataProp && value != null ? new Ref(value) : convert(prop, value));
    }

    private Object convert(DynamicProperty prop, Object value) {
        if (value == null) {
            return null;
        }
        switch (prop.getType()) {
            case "text":
                return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
            case "long":
                return toLong(value);
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            case "date":
                return value instanceof Date ? value : host.Store.parseDate(value.toString());
            case "basedata":
            case "itemclass":
                if (value instanceof DynamicObject) {
                    return value;
                }
                return toLong(value) == 0L ? null : new Ref(toLong(value));
            case "entry":
            case "mulbasedata":
                DynamicObjectCollection rows = (DynamicObjectCollection) defaultValue(prop);
                if (value instanceof Object[]) {
                    value = java.util.Arrays.asList((Object[]) value);
                }
                if (value instanceof Collection) {
                    for (Object row : (Collection<?>) value) {
                        if (row instanceof DynamicObject) {
                            rows.add((DynamicObject) row);
                        } else {
                            DynamicObject item = rows.addNew();
                            item.set("fbasedataid", row);
                            item.set("fbasedataid_id", row);
                        }
                    }
                }
                return rows;
            default:
                return value;
        }
    }

    private static Long toLong(Object value) {
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.valueOf(text);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : toLong(value);
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value == null || value instanceof Date ? (Date) value : host.Store.parseDate(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The values as set, references unresolved; used by the host to write the entity back. */
    public Object getRaw(String name) {
        Object value = values.get(name);
        return value instanceof Ref ? ((Ref) value).id : value;
    }
}
