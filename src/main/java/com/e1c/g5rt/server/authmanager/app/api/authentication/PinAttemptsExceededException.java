package com.e1c.g5rt.server.authmanager.app.api.authentication;

/**
 * Wrong PIN codes used up every attempt; the PIN code was reset.
 */
public final class PinAttemptsExceededException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PinAttemptsExceededException(int attempts) {
        super("Wrong PIN code entered " + attempts + " times; the PIN code was reset");
    }
}
