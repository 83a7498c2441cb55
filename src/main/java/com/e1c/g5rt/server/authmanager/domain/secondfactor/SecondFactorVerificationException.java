package com.e1c.g5rt.server.authmanager.domain.secondfactor;

/**
 * A second factor code has expired or is no longer valid.
 */
public final class SecondFactorVerificationException extends SecondFactorException {

    public SecondFactorVerificationException(String message) {
        super(message);
    }
}
