package com.garvevik.doorknocking;

// Null-safe equality for the playlist comparisons.
public final class EqualityHelper {
    private EqualityHelper() {
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
