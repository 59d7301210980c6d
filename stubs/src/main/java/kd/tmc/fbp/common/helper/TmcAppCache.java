// Stand-in for the treasury foundation's application caches: one in-memory cache per cloud, app and region of the running process.
package kd.tmc.fbp.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.cache.IAppCache;

public class TmcAppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String cloud, String app, String region) {
        return CACHES.computeIfAbsent(cloud + "." + app + "." + region, k -> new IAppCache() {
            private final Map<String, Object[]> values = new ConcurrentHashMap<>();

            @Override
            public void put(String key, Object value, int timeout) {
                values.put(key, new Object[]{value, System.currentTimeMillis() + timeout * 1000L});
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                Object[] value = values.get(key);
                if (value == null || (long) value[1] < System.currentTimeMillis()) {
                    return null;
                }
                return type.cast(value[0]);
            }
        });
    }
}
