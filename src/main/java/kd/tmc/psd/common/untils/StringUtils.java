package kd.tmc.psd.common.untils;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 截取字符串，最多保留 maxLength 个字符；null 返回 null
     */
    public static String maxString(String str, int maxLength) {
        if (str == null || str.length() <= maxLength) {
            return str;
        }
        return str.substring(0, maxLength);
    }

    /**
     * 校正实体类型：实体类型为 wrongType 时返回 rightType，其它（含 null）原样返回。
     * 例如 checkEntityType("cas_recbill_f7", "cas_recbill_f7", "cas_recbill") 返回 cas_recbill。
     */
    public static String checkEntityType(String entityType, String wrongType, String rightType) {
        if (wrongType != null && wrongType.equals(entityType)) {
            return rightType;
        }
        return entityType;
    }
}
