package com.e1c.g5rt.server.authmanager.app.api.authentication;

/**
 * The request needs a signed-in user and there is none.
 */
public final class NotAuthenticatedException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
