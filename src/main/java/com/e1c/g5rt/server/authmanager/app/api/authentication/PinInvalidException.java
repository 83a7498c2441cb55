/*
 * Exception for a wrong PIN entry while tries remain; the remaining count appears in the message
 * and is also kept for callers through the getter.
 */
package com.e1c.g5rt.server.authmanager.app.api.authentication;

/**
 * A wrong PIN code was entered; some attempts remain.
 */
public final class PinInvalidException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int remainingAttempts;

    public PinInvalidException(int remainingAttempts) {
        super("Wrong PIN code; " + remainingAttempts + " attempt(s) left");
        this.remainingAttempts = remainingAttempts;
    }

    public int getRemainingAttempts() {
        return remainingAttempts;
    }
}
