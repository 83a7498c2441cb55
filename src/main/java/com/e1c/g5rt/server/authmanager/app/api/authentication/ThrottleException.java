package com.e1c.g5rt.server.authmanager.app.api.authentication;

/**
 * A sign-in attempt failed; the next one should wait the given number of seconds.
 */
public final class ThrottleException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ThrottleException(int timeout) {
        super("Wrong login or password; try again in " + timeout + " s");
    }
}
