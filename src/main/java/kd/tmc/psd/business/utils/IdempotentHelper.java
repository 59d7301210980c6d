/*
 * Tracks the processing state of a request in the tmc/psd "idempotent" app cache so that a
 * repeated request can be recognised. A caller makes a key from its business key, stores a Status
 * value under it as a string, and later reads it back to decide whether to act again.
 */
package kd.tmc.psd.business.utils;

import java.util.UUID;

import kd.bos.entity.cache.IAppCache;
import kd.tmc.fbp.common.helper.TmcAppCache;

/**
 * @desc: 幂等工具
 */
public class IdempotentHelper {
    /**
     * 过期时间
     */
    private static final int DEFAULT_EXPIRE_TIME = 259200;  // 60 * 60 * 24 * 3
    // 缓存区
    private static IAppCache iAppCache = TmcAppCache.get("tmc", "psd", "idempotent");

    /**
     * 处理状态
     */
    public enum Status {
        /**
         * 请求处理中
         */
        DEALING,

        /**
         * 请求处理成功
         */
        SUCCESS,

        /**
         * 请求处理失败
         */
        FAIL
    }

    /**
     * 根据业务的唯一标识生成唯一key（业务标识:去掉横线的UUID）
     */
    public static String generateIdempotentKey(String businessKey) {
        // A fresh random UUID is used on every call, so the same business key yields a different
        // key each time. The caller must keep the returned key to check it later.
        return businessKey + ":" + UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * 设置业务的状态
     *
     * @param key    幂等键
     * @param status 幂等状态
     * @see IdempotentHelper.Status
     */
    public static void setIdempotentStatus(String key, String status) {
        // Each put passes 259200 seconds as the expiry, which is three days.
        iAppCache.put(key, status, DEFAULT_EXPIRE_TIME); // 设置默认过期时间
    }

    /**
     * 检查状态
     *
     * @param key 幂等key
     */
    public static String checkIdempotentStatus(String key) {
        // The value is read back as a String, so callers compare it against the string they
        // stored, such as a Status name.
        return iAppCache.get(key, String.class);
    }
}
