// Stand-in for the treasury foundation's mutex service: locks on bills held in the running process.
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MutexServiceHelper {
    /** group/entity/id of a held lock -> the operation that holds it */
    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

    /** Locks each id; an id already locked in the group is refused (false). */
    public static Map<String, Boolean> batchRequest(List<String> ids, String group, String entityKey, String operateKey) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            result.put(id, LOCKS.putIfAbsent(key(group, entityKey, id), operateKey) == null);
        }
        return result;
    }

    public static void batchRelease(List<String> ids, String group, String entityKey, String operateKey) {
        for (String id : ids) {
            LOCKS.remove(key(group, entityKey, id), operateKey);
        }
    }

    private static String key(String group, String entityKey, String id) {
        return group + "/" + entityKey + "/" + id;
    }
}
