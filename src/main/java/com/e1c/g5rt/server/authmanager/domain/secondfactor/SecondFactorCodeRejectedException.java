package com.e1c.g5rt.server.authmanager.domain.secondfactor;

/**
 * A second factor code was entered wrongly too often; the code is void.
 */
public final class SecondFactorCodeRejectedException extends SecondFactorException {

    public SecondFactorCodeRejectedException(String message) {
        super(message);
    }
}
