package com.solvano.uni.utils;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {
    /**
     * 是否为 null 或空串
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * 功能类似 String 的join函数
     *
     * @param list      列表
     * @param separator 分隔符
     * @return 拼接后的字符串
     */
    public static String join(Iterable<String> list, String separator) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String item : list) {
            // Empty items are skipped, so ["a","","b"] with "," gives "a,b". A null item throws.
            if (!item.isEmpty()) {
                stringBuilder.append(item).append(separator);
            }
        }
        if (stringBuilder.length() > 1) {
            // Removes the trailing separator.
            stringBuilder.setLength(stringBuilder.length() - separator.length());
        }

        return stringBuilder.toString();
    }

    /**
     * 功能类似String的split函数，但结果中不包含空。
     *
     * @param str       字符串
     * @param separator 分隔符
     * @return 分割后的字符串列表
     */
    public static List<String> split(String str, String separator) {
        List<String> result = new ArrayList<>();
        if (str != null) {
            // String.split takes a regular expression, so separators such as "." or "|" must be
            // escaped. Empty pieces are dropped: "a,,b" gives [a, b], and a null str gives an
            // empty list.
            for (String item : str.split(separator)) {
                if (!item.isEmpty()) {
                    result.add(item);
                }
            }
        }
        return result;
    }
}
