/*
 * Holds the error code and the server's text of a rejected validation exactly as given; neither is
 * checked for null.
 */
package com.e1c.g5rt.server.authmanager.cas.response;

/**
 * Why a CAS server rejected a ticket.
 */
public final class CasAuthenticationFailure {

    private final CasErrorCode code;
    private final String description;

    public CasAuthenticationFailure(CasErrorCode code, String description) {
        this.code = code;
        this.description = description;
    }

    public CasErrorCode getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
