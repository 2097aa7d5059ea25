package com.teldatro.boot.kit.lang;

/**
 * Stand-in for the platform's string kit: only the members this project calls.
 */
public class StrKit {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
