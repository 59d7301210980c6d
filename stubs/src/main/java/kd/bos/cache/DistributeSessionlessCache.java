// Stand-in for the host platform's distributed cache: an in-memory map of the running process.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    public String get(String key) {
        dropIfExpired(key);
        return values.get(key);
    }

    public void put(String key, String value) {
        expiries.remove(key);
        values.put(key, value);
    }

    public void remove(String key) {
        expiries.remove(key);
        values.remove(key);
    }

    /** Adds step to the number held under key (0 when absent) and returns the new number. */
    public synchronized long incrBy(String key, long step) {
        dropIfExpired(key);
        String value = values.get(key);
        long next = (value == null ? 0L : Long.parseLong(value)) + step;
        values.put(key, String.valueOf(next));
        return next;
    }

    /** The key and its value are dropped once the given time has passed. */
    public void expireAfter(String key, int timeout, TimeUnit unit) {
        expiries.put(key, System.currentTimeMillis() + unit.toMillis(timeout));
    }

    private void dropIfExpired(String key) {
        Long expiry = expiries.get(key);
        if (expiry != null && expiry <= System.currentTimeMillis()) {
            expiries.remove(key);
            values.remove(key);
        }
    }
}
