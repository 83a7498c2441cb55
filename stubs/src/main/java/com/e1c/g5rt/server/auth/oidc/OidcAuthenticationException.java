package com.e1c.g5rt.server.auth.oidc;

/**
 * Stand-in for the platform's OIDC library: an OIDC code or id_token is not accepted.
 */
public final class OidcAuthenticationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OidcAuthenticationException(String message) {
        super(message);
    }
}
