// Stand-in for the host platform's application cache.
package kd.bos.entity.cache;

public interface IAppCache {

    /** Keeps value under key for timeout seconds. */
    void put(String key, Object value, int timeout);

    <T> T get(String key, Class<T> type);
}
