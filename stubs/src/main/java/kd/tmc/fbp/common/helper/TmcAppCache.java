// Stand-in for the treasury foundation's application caches: one cache per cloud, app and region, its values with their expiry kept in the store file.
package kd.tmc.fbp.common.helper;

import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.entity.cache.IAppCache;

public class TmcAppCache {
    public static IAppCache get(String cloud, String app, String region) {
        String name = cloud + "." + app + "." + region;
        return new IAppCache() {
            @Override
            public void put(String key, Object value, int timeout) {
                Store.cache(name, entries -> entries.put(key,
                        new JSONObject(true).fluentPut("value", value).fluentPut("expiry", System.currentTimeMillis() + timeout * 1000L)));
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return Store.cache(name, entries -> entries.containsKey(key) ? entries.getJSONObject(key).getObject("value", type) : null);
            }
        };
    }
}
