/*
 * Small string and number helpers.
 */
package com.calnerel.robot.utils;

public class StringUtils {

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * 百分比：50/200 得 25
     */
    public static int getPercent(int current, int total) {
        // A zero total gives 0. Integer division drops the remainder, so 1 of 3 gives 33.
        return total == 0 ? 0 : current * 100 / total;
    }
}
