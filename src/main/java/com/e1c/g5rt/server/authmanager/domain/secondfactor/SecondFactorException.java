package com.e1c.g5rt.server.authmanager.domain.secondfactor;

/**
 * A wrong second factor code was entered.
 */
public final class SecondFactorException extends RuntimeException {

    public SecondFactorException(String message) {
        super(message);
    }
}
