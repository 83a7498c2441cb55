package com.e1c.g5rt.server.authmanager.domain.secondfactor;

/**
 * The second factor is asked for in a state that does not allow it.
 */
public final class SecondFactorStateException extends SecondFactorException {

    public SecondFactorStateException(String message) {
        super(message);
    }
}
