package com.e1c.g5rt.server.authmanager.domain.secondfactor;

/**
 * The first factor used is not allowed by the client application's settings.
 */
public final class SecondFactorFailure extends RuntimeException {

    public SecondFactorFailure() {
        super("The sign-in method is not allowed for this application");
    }
}
