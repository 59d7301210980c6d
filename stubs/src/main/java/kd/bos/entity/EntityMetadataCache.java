// Stand-in for the host platform's metadata cache: builds entity types from metadata/<entity>.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

/**
 * Each entity type is read once from its JSON file and then kept; a field value such as
 * "basedata:x" is split at colons, the first part choosing the property kind and the second naming
 * the referenced entity or type field, and every header and entry type starts with a long id
 * property.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, EntityMetadataCache::read);
    }

    public static boolean exists(String entityName) {
        return TYPES.containsKey(entityName)
                || EntityMetadataCache.class.getClassLoader().getResource("metadata/" + entityName + ".json") != null;
    }

    private static MainEntityType read(String entityName) {
        JSONObject meta;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityName + ".json")) {
            if (in == null) {
                throw new KDBizException("No metadata for entity " + entityName);
            }
            meta = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        MainEntityType type = new MainEntityType(entityName, meta.getString("alias"),
                meta.getString("store") == null ? entityName : meta.getString("store"), meta.getJSONObject("operations"));
        addFields(type, meta.getJSONObject("fields"));
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String entryName : entries.keySet()) {
                DynamicObjectType entryType = new DynamicObjectType(entryName);
                addFields(entryType, entries.getJSONObject(entryName));
                type.addProperty(new EntryProp(entryName, entryType));
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new DynamicProperty("id", "long"));
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String[] kind = String.valueOf(field.getValue()).split(":");
            String name = field.getKey();
            switch (kind[0]) {
                case "basedata":
                    type.addProperty(new BasedataProp(name, "basedata", kind[1]));
                    break;
                case "itemclass":
                    type.addProperty(new ItemClassProp(name, kind[1]));
                    break;
                case "mulbasedata":
                    type.addProperty(new MulBasedataProp(name, kind[1]));
                    break;
                default:
                    type.addProperty(new DynamicProperty(name, kind[0]));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
