// Host stand-in: evaluates filters and selections over stored records (entry and multi-reference rows expanded).
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** Stored records of the entity with at least one row combination passing the filters. */
    public static List<DynamicObject> load(String entityName, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : Store.all(entityName)) {
            Set<String> collections = collections(obj.getDynamicObjectType(), filters, null);
            for (Map<String, DynamicObject> rows : expand(obj, collections)) {
                if (matches(obj, rows, filters)) {
                    found.add(obj);
                    break;
                }
            }
        }
        sort(found, orderBy);
        return found;
    }

    /** Flat rows: one per combination of the entry rows that the selection or filters name. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> selects = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                selects.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : Store.all(entityName)) {
            Set<String> collections = collections(obj.getDynamicObjectType(), filters, selects);
            for (Map<String, DynamicObject> current : expand(obj, collections)) {
                if (matches(obj, current, filters)) {
                    DynamicObject row = new DynamicObject(null);
                    for (String[] select : selects) {
                        List<Object> values = values(obj, current, select[0]);
                        row.set(select[1], values.isEmpty() ? null : values.get(0));
                    }
                    rows.add(row);
                }
            }
        }
        sort(rows, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(top > 0 && rows.size() > top ? rows.subList(0, top) : rows);
        return result;
    }

    private static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> next = (a, b) -> compare(first(a, words[0]), first(b, words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        rows.sort(order);
    }

    private static Object first(DynamicObject obj, String path) {
        List<Object> values = obj.getDynamicObjectType() == null ? Arrays.asList(obj.get(path)) : values(obj, new HashMap<>(), path);
        return values.isEmpty() ? null : values.get(0);
    }

    private static Set<String> collections(DynamicObjectType type, QFilter[] filters, List<String[]> selects) {
        Set<String> names = new LinkedHashSet<>();
        if (selects != null) {
            for (String[] select : selects) {
                addCollection(type, select[0], names);
            }
        }
        if (filters != null) {
            for (QFilter filter : filters) {
                addCollections(type, filter, names);
            }
        }
        return names;
    }

    private static void addCollections(DynamicObjectType type, QFilter filter, Set<String> names) {
        if (filter == null) {
            return;
        }
        addCollection(type, filter.getProperty(), names);
        for (Object[] nest : filter.getNests()) {
            addCollections(type, (QFilter) nest[1], names);
        }
    }

    private static void addCollection(DynamicObjectType type, String path, Set<String> names) {
        String head = path.split("\\.")[0];
        DynamicProperty prop = type.getProperty(head);
        if (prop instanceof EntryProp || prop instanceof MulBasedataProp) {
            names.add(head);
        }
    }

    private static List<Map<String, DynamicObject>> expand(DynamicObject obj, Set<String> collections) {
        List<Map<String, DynamicObject>> combos = new ArrayList<>();
        combos.add(new HashMap<>());
        for (String name : collections) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
            if (rows.isEmpty()) {
                continue;
            }
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> combo : combos) {
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> copy = new HashMap<>(combo);
                    copy.put(name, row);
                    next.add(copy);
                }
            }
            combos = next;
        }
        return combos;
    }

    /** The values a path reaches; a reference gives its id, a collection each of its rows. */
    public static List<Object> values(DynamicObject obj, Map<String, DynamicObject> current, String path) {
        List<Object> items = new ArrayList<>();
        items.add(obj);
        String[] segments = path.split("\\.");
        for (int i = 0; i < segments.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object item : items) {
                if (!(item instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject entity = (DynamicObject) item;
                if (i == 0 && current.containsKey(segments[i])) {
                    next.add(current.get(segments[i]));
                    continue;
                }
                if (!entity.containsProperty(segments[i]) && entity.getDynamicObjectType() != null) {
                    if (segments[i].endsWith("_id")) {
                        next.add(entity.get(segments[i]));
                    }
                    continue;
                }
                Object value = entity.get(segments[i]);
                if (value instanceof DynamicObjectCollection) {
                    next.addAll((Collection<?>) value);
                } else {
                    next.add(value);
                }
            }
            items = next;
        }
        List<Object> values = new ArrayList<>();
        for (Object item : items) {
            values.add(item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item);
        }
        return values;
    }

    public static boolean matches(DynamicObject obj, Map<String, DynamicObject> current, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !matches(obj, current, filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(DynamicObject obj, Map<String, DynamicObject> current, QFilter filter) {
        boolean result = test(values(obj, current, filter.getProperty()), filter.getCP(), filter.getValue());
        for (Object[] nest : filter.getNests()) {
            boolean next = matches(obj, current, (QFilter) nest[1]);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private static boolean test(List<Object> values, String cp, Object expected) {
        if ("is null".equals(cp)) {
            return values.isEmpty() || values.stream().anyMatch(v -> v == null || "".equals(v));
        }
        if ("not in".equals(cp)) {
            Collection<?> options = options(expected);
            return values.stream().noneMatch(v -> options.stream().anyMatch(o -> compare(v, o) == 0));
        }
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            switch (cp) {
                case "=":
                    if (compare(value, expected) == 0) {
                        return true;
                    }
                    break;
                case "!=":
                    if (compare(value, expected) != 0) {
                        return true;
                    }
                    break;
                case ">":
                    if (compare(value, expected) > 0) {
                        return true;
                    }
                    break;
                case "<=":
                    if (compare(value, expected) <= 0) {
                        return true;
                    }
                    break;
                case "in":
                    if (options(expected).stream().anyMatch(o -> compare(value, o) == 0)) {
                        return true;
                    }
                    break;
                case "like":
                    String regex = Pattern.quote(String.valueOf(expected)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                    if (Pattern.compile(regex, Pattern.DOTALL).matcher(String.valueOf(value)).matches()) {
                        return true;
                    }
                    break;
                // Any other comparison throws here, whereas the platform's QFilter also accepts
                // comparisons such as >= and <.
                default:
                    throw new IllegalArgumentException("Unknown comparison " + cp);
            }
        }
        return false;
    }

    private static Collection<?> options(Object expected) {
        if (expected instanceof Collection) {
            return (Collection<?>) expected;
        }
        if (expected instanceof Object[]) {
            return Arrays.asList((Object[]) expected);
        }
        return expected instanceof String ? Arrays.asList(((String) expected).split(",")) : Arrays.asList(expected);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return date(a).compareTo(date(b));
        }
        if (" ".equals(a) && "".equals(b) || "".equals(a) && " ".equals(b)) {
            return 0;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v));
    }

    private static Date date(Object v) {
        return v instanceof Date ? (Date) v : Store.parseDate(String.valueOf(v));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
