/*
 * Keeps the bill ids locked on one page as a JSON array string in the shared "psd" distributed
 * cache, under the key prefix plus pageId. Each lock or release reads the whole set, changes it,
 * and writes it back only when the set actually changed.
 */
package kd.tmc.psd.business.service.paysche.autosche.bill;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 页面级的票据锁定缓存：记录一个页面（pageId）上已被排程选中的票据，存放于平台缓存中，
 * 同一页面的各个实例共享
 */
public class DraftBillLockCache {

    private static final String KEY_PREFIX = "psd_draftbilllock_";

    private final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("psd");

    private final String cacheKey;

    public DraftBillLockCache(String pageId) {
        this.cacheKey = KEY_PREFIX + pageId;
    }

    /**
     * 已锁定的票据id，返回副本
     */
    public Set<Long> getLockedBillIdSet() {
        // A missing key means nothing is locked yet, so an empty mutable set is returned.
        String value = cache.get(cacheKey);
        return value == null ? new HashSet<>() : new HashSet<>(JSON.parseArray(value, Long.class));
    }

    public synchronized void lock(Collection<Long> billIds) {
        Set<Long> locked = getLockedBillIdSet();
        // addAll returns false when every id was already present, so no write happens. For
        // example, with {1, 2} locked, lock([2]) leaves the cache untouched.
        if (locked.addAll(billIds)) {
            cache.put(cacheKey, JSON.toJSONString(locked));
        }
    }

    public synchronized void release(Collection<Long> billIds) {
        Set<Long> locked = getLockedBillIdSet();
        // removeAll returns false when none of the ids were locked, which also skips the write.
        if (locked.removeAll(billIds)) {
            cache.put(cacheKey, JSON.toJSONString(locked));
        }
    }
}
