package com.obrivio.common.util.helper;

/**
 Helper to manipulate strings.
 */
public final class StringHelper {

    private StringHelper() {
    }


    /**
     Checks whether a string is empty.
     @param str String to check.
     @return <b>true</b> if the string is null or has no characters.
     */
    public static boolean isEmpty(String str) {
        // Whitespace is not empty: "  " gives false.
        return str == null || str.length() == 0;
    }
}
