// Stand-in for the host platform's database access: ids from the store's sequence, UPDATE statements run on the store.
package kd.bos.db;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;

public class DB {
    private static final Pattern UPDATE = Pattern.compile("(?is)update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(.+)");
    private static final Pattern EQUALS = Pattern.compile("(?s)(\\w+)\\s*=\\s*(.+)");
    private static final Pattern IN = Pattern.compile("(?is)(\\w+)\\s+in\\s*\\((.*)\\)");

    public static long genLongId(String tableName) {
        return Store.nextId();
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    /**
     * Runs "update &lt;table alias&gt; set f&lt;field&gt; = v, ... where f&lt;field&gt; = v and
     * f&lt;field&gt; in (v, ...) ..." on the stored records of the entity with that alias (fid is the
     * id), once per parameter row ('?' takes the row's values in order); answers the rows changed.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        // Unlike the platform's DB.executeBatch, which sends any SQL batch to the database the
        // route picks, this stub runs only "update ... set ... where ..." statements on the store
        // file's records. The where clause may hold only = and IN conditions joined by AND, and
        // anything else throws KDBizException. The route argument is ignored.
        Matcher update = UPDATE.matcher(sql.trim());
        if (!update.matches()) {
            throw new KDBizException("Unsupported statement: " + sql);
        }
        String storeName = storeName(update.group(1));
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            Deque<Object> params = new ArrayDeque<>(Arrays.asList(paramsList.get(i)));
            List<Object[]> sets = new ArrayList<>();
            for (String assignment : update.group(2).split(",")) {
                Matcher equals = EQUALS.matcher(assignment.trim());
                if (!equals.matches()) {
                    throw new KDBizException("Unsupported assignment: " + assignment);
                }
                sets.add(new Object[]{field(equals.group(1)), value(equals.group(2), params)});
            }
            List<Object[]> conditions = new ArrayList<>();
            for (String condition : update.group(3).trim().split("(?i)\\s+and\\s+")) {
                Matcher in = IN.matcher(condition.trim());
                Matcher equals = EQUALS.matcher(condition.trim());
                List<String> values = new ArrayList<>();
                if (in.matches()) {
                    for (String value : in.group(2).split(",")) {
                        values.add(String.valueOf(value(value, params)));
                    }
                    conditions.add(new Object[]{field(in.group(1)), values});
                } else if (equals.matches()) {
                    values.add(String.valueOf(value(equals.group(2), params)));
                    conditions.add(new Object[]{field(equals.group(1)), values});
                } else {
                    throw new KDBizException("Unsupported condition: " + condition);
                }
            }
            synchronized (Store.class) {
                for (JSONObject rec : Store.rows(storeName)) {
                    if (conditions.stream().allMatch(c -> ((List<?>) c[1]).contains(String.valueOf(rec.get((String) c[0]))))) {
                        sets.forEach(s -> rec.put((String) s[0], s[1]));
                        counts[i]++;
                    }
                }
            }
        }
        return counts;
    }

    private static String storeName(String alias) {
        for (String name : Store.entityNames()) {
            if (EntityMetadataCache.exists(name) && alias.equalsIgnoreCase(EntityMetadataCache.getDataEntityType(name).getAlias())) {
                return name;
            }
        }
        return alias;
    }

    /** fid is the id, any other column f + field key. */
    private static String field(String column) {
        return "fid".equalsIgnoreCase(column) ? "id" : column.substring(1);
    }

    private static Object value(String text, Deque<Object> params) {
        String value = text.trim();
        if ("?".equals(value)) {
            return params.poll();
        }
        return value.startsWith("'") && value.endsWith("'") ? value.substring(1, value.length() - 1) : value;
    }
}
