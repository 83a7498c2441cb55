package com.e1c.g5rt.server.auth.oidc;

import org.springframework.util.MultiValueMap;

/**
 * Stand-in for the platform's OIDC library: the response types of an authorization request; only the
 * authorization code flow is supported.
 */
public enum OidcResponseType {
    CODE,
    UNSUPPORTED;

    /** {@link #CODE} when "response_type" is "code", else {@link #UNSUPPORTED}. */
    public static OidcResponseType fromParameters(MultiValueMap<String, String> parameters) {
        return "code".equals(parameters.getFirst("response_type")) ? CODE : UNSUPPORTED;
    }
}
