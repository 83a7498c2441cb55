package com.e1c.g5rt.exceptions.model;

import java.util.UUID;

/**
 * Stand-in for the platform's exception model: ids that tie an error response to its log line.
 */
public final class ExceptionErrorId {

    private ExceptionErrorId() {
    }

    /** @return a new random error id */
    public static String generateErrorId() {
        return UUID.randomUUID().toString();
    }
}
