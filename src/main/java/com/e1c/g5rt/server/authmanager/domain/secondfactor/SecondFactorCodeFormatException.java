package com.e1c.g5rt.server.authmanager.domain.secondfactor;

/**
 * A second factor code is not well formed.
 */
public final class SecondFactorCodeFormatException extends SecondFactorException {

    public SecondFactorCodeFormatException(String message) {
        super(message);
    }
}
