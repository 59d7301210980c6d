// Stand-in for the host platform's distributed cache: its values and counters, with their expiry, kept in the store file.
package kd.bos.cache;

import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSONObject;

import host.Store;

public class DistributeSessionlessCache {
    private final String region;

    DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public String get(String key) {
        return Store.cache(region, entries -> entries.containsKey(key) ? entries.getJSONObject(key).getString("value") : null);
    }

    public void put(String key, String value) {
        Store.cache(region, entries -> entries.put(key, new JSONObject(true).fluentPut("value", value)));
    }

    /** Adds step to the number held under key (0 when absent) and returns the new number. */
    public long incrBy(String key, long step) {
        return Store.cache(region, entries -> {
            JSONObject entry = (JSONObject) entries.computeIfAbsent(key, k -> new JSONObject(true));
            long next = entry.getLongValue("value") + step;
            entry.put("value", String.valueOf(next));
            return next;
        });
    }

    /** The key and its value are dropped once the given time has passed. */
    public void expireAfter(String key, int timeout, TimeUnit unit) {
        Store.cache(region, entries -> entries.containsKey(key)
                ? entries.getJSONObject(key).put("expiry", System.currentTimeMillis() + unit.toMillis(timeout)) : null);
    }
}
