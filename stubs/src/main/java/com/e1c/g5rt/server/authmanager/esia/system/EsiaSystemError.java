package com.e1c.g5rt.server.authmanager.esia.system;

/**
 * Stand-in for the ESIA integration: the ESIA account service is configured so that no sign-in can start (for example, no scopes).
 */
public final class EsiaSystemError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EsiaSystemError(String message) {
        super(message);
    }
}
