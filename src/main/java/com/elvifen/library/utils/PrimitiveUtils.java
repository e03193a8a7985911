/*
 * Unboxes possibly null wrappers: a null Boolean gives false or the caller's default, and a null
 * Integer, Long or Float gives -1, which looks the same as a stored -1.
 */
package com.elvifen.library.utils;

public class PrimitiveUtils {
    public static boolean safeAssign(Boolean x) {
        return x != null ? x : false;
    }

    public static boolean safeAssign(Boolean x, boolean defaultValue) {
        return x != null ? x : defaultValue;
    }

    public static int safeAssign(Integer x) {
        return x != null ? x : -1;
    }

    public static long safeAssign(Long x) {
        return x != null ? x : -1;
    }

    public static float safeAssign(Float x) {
        return x != null ? x : -1;
    }
}
