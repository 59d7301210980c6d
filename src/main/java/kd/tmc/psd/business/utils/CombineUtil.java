/*
 * Builds a combine number of the form org id, yyyyMMdd date and an eight-digit serial. The serial
 * comes from a per-day counter kept in the "psd" distributed sessionless cache, so the sequence
 * restarts each day under a new key.
 */
package kd.tmc.psd.business.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang.time.DateFormatUtils;

public class CombineUtil {
    /**
     * 生成组合号
     * [组织id]-[日期]-[8位序列号]
     */
    public static String generateCombineNum(Long orgId) {
        // A null or empty org id gives an empty prefix, so the result then starts with a dash, as
        // in "-yyyyMMdd-00000001".
        String orgIdStr = EmptyUtil.isEmpty(orgId) ? "" : orgId.toString();
        StringBuilder numberStr = new StringBuilder(orgIdStr);
        //缓存键，按天分组，过期时间为当前时间到当天结束的时间差
        String todayStr = DateFormatUtils.format(System.currentTimeMillis(), "yyyyMMdd");
        numberStr.append("-").append(todayStr);
        DistributeSessionlessCache sessionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("psd");
        String cacheKey = "psd_schebillcalc_e_batchnum_" + todayStr;

        // 利用分布式会话缓存获取序列号，初始值是1
        long serialNum = sessionCache.incrBy(cacheKey, 1);
        // Only the call that sees the counter at 1 sets the expiry. Later increments on the same
        // key leave it unchanged.
        if (serialNum == 1) {
            //首次取号时设置过期时间，当天结束后缓存失效
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime endOfToday = LocalDateTime.of(LocalDate.now(), LocalTime.MAX);
            // LocalTime.MAX is 23:59:59.999999999 and SECONDS.between truncates, so one second is
            // added. At 23:00:00 that gives 3599 + 1 = 3600 seconds, ending right at midnight.
            long remainingSeconds = ChronoUnit.SECONDS.between(now, endOfToday) + 1;
            sessionCache.expireAfter(cacheKey, (int) remainingSeconds, TimeUnit.SECONDS);
        }
        // %08d left-pads with zeros, so 42 becomes "00000042". A serial above 99999999 prints in
        // full rather than being cut to eight digits.
        numberStr.append("-").append(String.format("%08d", serialNum));
        return numberStr.toString();
    }
}
