/*
 * Null-or-empty check on any object, judged by its toString text.
 */
package kd.drp.mdr.common;

/**
 * <p>功能说明:字符串工具类</p>
 */
public class StringUtils {

    /**
     * @param value 值
     * @return 为null或空文本时返回<b>true</b>
     */
    public static boolean isEmpty(Object value) {
        // Any object whose toString is empty, not only a String, counts as empty.
        return value == null || value.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
