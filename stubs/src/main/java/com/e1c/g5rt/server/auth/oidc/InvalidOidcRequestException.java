package com.e1c.g5rt.server.auth.oidc;

/**
 * Stand-in for the platform's OIDC library: an OIDC request lacks a required parameter or has a malformed one.
 */
public final class InvalidOidcRequestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidOidcRequestException(String message) {
        super(message);
    }
}
