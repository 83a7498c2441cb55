package com.e1c.g5rt.utils.common;

/**
 * Stand-in for the platform's common utilities: argument checks.
 */
public final class G5Preconditions {

    private G5Preconditions() {
    }

    /**
     * @param argument the argument to check
     * @return the argument
     * @throws IllegalArgumentException when it is null
     */
    public static <T> T checkArgumentNotNull(T argument) {
        if (argument == null) {
            throw new IllegalArgumentException("Argument must not be null");
        }
        return argument;
    }
}
