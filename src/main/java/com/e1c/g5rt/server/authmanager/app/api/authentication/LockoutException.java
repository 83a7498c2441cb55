package com.e1c.g5rt.server.authmanager.app.api.authentication;

import org.threeten.bp.Duration;

/**
 * The user is locked out after too many failed sign-in attempts.
 */
public final class LockoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LockoutException(Duration duration) {
        super("User is locked out for " + duration.getSeconds() + " s after too many failed sign-in attempts");
    }
}
