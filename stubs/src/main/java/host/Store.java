// Host stand-in: the in-memory store of records per entity, read from and written back to a JSON file.
package host;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

public final class Store {
    private static Map<String, Map<Long, JSONObject>> records = new LinkedHashMap<>();
    private static JSONObject parameters = new JSONObject();
    private static JSONArray sessions = new JSONArray();
    private static JSONObject caches = new JSONObject();
    private static long sequence = 100000L;

    private Store() {
    }

    /** Replaces the store with the content of a store file's text. */
    public static synchronized void open(String json) {
        JSONObject file = json == null || json.trim().isEmpty() ? new JSONObject() : JSON.parseObject(json, Feature.OrderedField);
        records = new LinkedHashMap<>();
        sequence = 100000L;
        JSONObject stored = file.getJSONObject("records");
        if (stored != null) {
            for (String name : stored.keySet()) {
                for (Object rec : stored.getJSONArray(name)) {
                    put(name, (JSONObject) rec);
                }
            }
        }
        parameters = file.getJSONObject("parameters") == null ? new JSONObject() : file.getJSONObject("parameters");
        sessions = file.getJSONArray("sessions") == null ? new JSONArray() : file.getJSONArray("sessions");
        caches = file.getJSONObject("caches") == null ? new JSONObject() : file.getJSONObject("caches");
        sequence = Math.max(sequence, file.getLongValue("sequence"));
    }

    public static void open(Path file) throws IOException {
        open(Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : null);
    }

    public static synchronized String text() {
        JSONObject file = new JSONObject(true);
        JSONObject stored = new JSONObject(true);
        records.forEach((name, recs) -> stored.put(name, new JSONArray(new ArrayList<>(recs.values()))));
        file.put("records", stored);
        file.put("parameters", parameters);
        file.put("sequence", sequence);
        if (!sessions.isEmpty()) {
            file.put("sessions", sessions);
        }
        caches.values().removeIf(entries -> ((JSONObject) entries).values().removeIf(Store::expired) | ((JSONObject) entries).isEmpty());
        if (!caches.isEmpty()) {
            file.put("caches", caches);
        }
        return JSON.toJSONString(file, SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static void write(Path file) throws IOException {
        Files.write(file, text().getBytes(StandardCharsets.UTF_8));
    }

    /** The store file's parameter section (app parameters, custom parameters, exchange rates ...). */
    public static synchronized JSONObject parameters() {
        return parameters;
    }

    /** The store file's eventual-consistency sessions that have not succeeded (kd.bos.kdtx stand-in). */
    public static synchronized JSONArray sessions() {
        return sessions;
    }

    /**
     * Runs work on the entries of one of the host's shared caches kept in the store file (kd.bos.cache and
     * TmcAppCache stand-ins): by key, {"value": ..., "expiry": ms since 1970, absent for none}; expired ones are gone.
     */
    public static synchronized <R> R cache(String name, Function<JSONObject, R> work) {
        JSONObject entries = (JSONObject) caches.computeIfAbsent(name, k -> new JSONObject(true));
        entries.values().removeIf(Store::expired);
        return work.apply(entries);
    }

    private static boolean expired(Object entry) {
        return ((JSONObject) entry).containsKey("expiry") && ((JSONObject) entry).getLongValue("expiry") <= System.currentTimeMillis();
    }

    public static synchronized long nextId() {
        return ++sequence;
    }

    private static void put(String storeName, JSONObject rec) {
        long id = rec.getLongValue("id");
        sequence = Math.max(sequence, id);
        records.computeIfAbsent(storeName, k -> new LinkedHashMap<>()).put(id, rec);
    }

    /** Stored records of an entity, as copies. */
    public static synchronized List<DynamicObject> all(String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> list = new ArrayList<>();
        for (JSONObject rec : records.getOrDefault(type.getStoreName(), new LinkedHashMap<>()).values()) {
            list.add(toObject(type, rec));
        }
        return list;
    }

    public static synchronized DynamicObject find(String entityName, Object id) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        JSONObject rec = records.getOrDefault(type.getStoreName(), new LinkedHashMap<>()).get(toId(id));
        return rec == null ? null : toObject(type, rec);
    }

    /** The referenced record, or an object holding only the id when it is not stored. */
    public static DynamicObject reference(String entityName, Object id) {
        if (!EntityMetadataCache.exists(entityName)) {
            throw new KDBizException("No metadata for entity " + entityName);
        }
        DynamicObject found = find(entityName, id);
        if (found == null) {
            found = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
            found.load("id", id);
            found.getDataEntityState().setFromDatabase(true);
        }
        return found;
    }

    /** Inserts or replaces the whole record; new header and entry rows get ids. */
    public static synchronized void save(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDynamicObjectType();
        assignIds(obj);
        put(type.getStoreName(), toJson(obj));
        obj.getDataEntityState().setFromDatabase(true);
    }

    /** Writes only the properties set since load into the stored record. */
    public static synchronized void update(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDynamicObjectType();
        JSONObject rec = records.getOrDefault(type.getStoreName(), new LinkedHashMap<>()).get(toId(obj.getPkValue()));
        if (rec == null) {
            return;
        }
        assignIds(obj);
        JSONObject whole = toJson(obj);
        for (String name : obj.getDataEntityState().getChangedProperties()) {
            rec.put(name, whole.get(name));
        }
        obj.getDataEntityState().setFromDatabase(true);
    }

    public static synchronized boolean delete(String entityName, Object id) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Map<Long, JSONObject> recs = records.get(type.getStoreName());
        return recs != null && recs.remove(toId(id)) != null;
    }

    /** The names of the stored record sets. */
    public static synchronized List<String> entityNames() {
        return new ArrayList<>(records.keySet());
    }

    /** The raw stored records of an entity, for the host's SQL. */
    public static synchronized Collection<JSONObject> rows(String storeName) {
        return records.getOrDefault(storeName, new LinkedHashMap<>()).values();
    }

    public static synchronized Object snapshot() {
        return JSON.parseObject(text());
    }

    /**
     * Rolls the module's own records (psd_*) back to the snapshot. Other applications' records
     * live in their own databases, which their services commit themselves, so they stay; so do the host's caches.
     */
    public static synchronized void restore(Object snapshot) {
        Map<String, Map<Long, JSONObject>> current = records;
        long last = sequence;
        JSONObject cached = caches;
        open(JSON.toJSONString(snapshot));
        caches = cached;
        current.forEach((name, recs) -> {
            if (!name.startsWith("psd_")) {
                records.put(name, recs);
            }
        });
        records.keySet().removeIf(name -> !name.startsWith("psd_") && !current.containsKey(name));
        sequence = Math.max(sequence, last);
    }

    /** Gives the object and its entry rows new ids where they have none. */
    public static void assignIds(DynamicObject obj) {
        if (obj.getDynamicObjectType().getProperty("id") != null && toId(obj.getPkValue()) == 0L) {
            obj.set("id", nextId());
        }
        for (DynamicProperty prop : obj.getDynamicObjectType().getProperties()) {
            if (prop instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(prop.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    private static long toId(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        return id == null || id.toString().trim().isEmpty() ? 0L : Long.parseLong(id.toString().trim());
    }

    public static DynamicObject toObject(DynamicObjectType type, JSONObject rec) {
        DynamicObject obj = new DynamicObject(type);
        for (DynamicProperty prop : type.getProperties()) {
            Object value = rec.get(prop.getName());
            if (value == null) {
                continue;
            }
            if (prop instanceof EntryProp || prop instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(prop.getName());
                for (Object item : (JSONArray) value) {
                    if (prop instanceof EntryProp) {
                        DynamicObject row = toObject(((EntryProp) prop).getItemType(), (JSONObject) item);
                        rows.add(row);
                    } else {
                        DynamicObject row = rows.addNew();
                        row.load("fbasedataid", item);
                        row.load("fbasedataid_id", item);
                        row.getDataEntityState().setFromDatabase(true);
                    }
                }
            } else {
                obj.load(prop.getName(), value);
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    public static JSONObject toJson(DynamicObject obj) {
        JSONObject rec = new JSONObject(true);
        for (DynamicProperty prop : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.getRaw(prop.getName());
            if (value == null) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(prop instanceof EntryProp ? toJson(row) : toId(row.getRaw("fbasedataid") instanceof DynamicObject
                            ? ((DynamicObject) row.getRaw("fbasedataid")).getPkValue() : row.getRaw("fbasedataid")));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            } else if (value instanceof BigDecimal) {
                value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
            }
            rec.put(prop.getName(), value);
        }
        return rec;
    }

    public static Date parseDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
