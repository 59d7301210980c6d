/*
 * Turns collections and objects into log text by joining, by toString or by fastjson
 * serialization.
 */
package kd.tmc.psd.common.helper;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * 日志打印辅助：把集合、对象转成日志文本
 */
public class LoggerPrintHelper {

    /**
     * 集合元素以逗号连接，null 打印为 "null"
     */
    public static String printCollectionLogger(Collection<?> collection) {
        if (collection == null) {
            return "null";
        }
        // String.valueOf prints null elements as null; an empty collection gives an empty string.
        return collection.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * 按 toString 打印对象，数组按元素的 toString 打印
     */
    public static String printObjectLoggerByToString(Object obj) {
        if (obj instanceof Object[]) {
            // Nested arrays print element by element; primitive arrays are not Object[] and fall
            // through to String.valueOf.
            return Arrays.deepToString((Object[]) obj);
        }
        return String.valueOf(obj);
    }

    /**
     * 按 JSON 打印对象
     */
    public static String printObjectLoggerByJSON(Object obj) {
        return JSON.toJSONString(obj);
    }
}
