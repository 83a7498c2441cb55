package com.e1c.g5rt.server.authmanager.domain.secondfactor;

/**
 * No second factor can be used for the user.
 */
public final class SecondFactorUnavailableException extends RuntimeException {

    public SecondFactorUnavailableException(String message) {
        super(message);
    }
}
