package com.e1c.g5rt.server.authmanager.esia.system;

/**
 * Stand-in for the ESIA integration: ESIA refused a request (the stand-in: a code exchanged for other scopes than it was issued for).
 */
public final class EsiaSystemException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EsiaSystemException(String message) {
        super(message);
    }
}
