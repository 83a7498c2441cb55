package com.e1c.g5rt.server.authmanager.cas.response;

/**
 * Error codes of CAS ticket validation (CAS protocol 3.0); UNKNOWN for any other.
 */
public enum CasErrorCode {
    INVALID_REQUEST,
    INVALID_TICKET_SPEC,
    UNAUTHORIZED_SERVICE_PROXY,
    INVALID_PROXY_CALLBACK,
    INVALID_TICKET,
    INVALID_SERVICE,
    INTERNAL_ERROR,
    UNKNOWN;

    /**
     * The code with this name; UNKNOWN for null or unknown text.
     */
    public static CasErrorCode fromCode(String code) {
        for (CasErrorCode value : values()) {
            if (value.name().equalsIgnoreCase(code == null ? "" : code.trim())) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
