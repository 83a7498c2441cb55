package com.e1c.g5rt.utils.common;

/**
 * Stand-in for the platform's common utilities: string checks.
 */
public final class G5Strings {

    private G5Strings() {
    }

    /**
     * @param value text or null
     * @return whether it is null or ""
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
