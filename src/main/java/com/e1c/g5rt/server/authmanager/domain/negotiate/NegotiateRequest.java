package com.e1c.g5rt.server.authmanager.domain.negotiate;

import java.util.Base64;

/**
 * The Negotiate token of a request's Authorization header.
 */
public final class NegotiateRequest {

    private static final String SCHEME = "Negotiate ";

    private final byte[] token;

    private NegotiateRequest(byte[] token) {
        this.token = token;
    }

    /**
     * Reads "Negotiate &lt;base64&gt;"; any other header (or none) gives a request without token.
     */
    public static NegotiateRequest fromHeader(String authorizationHeader) {
        if (authorizationHeader == null
                || !authorizationHeader.regionMatches(true, 0, SCHEME, 0, SCHEME.length())) {
            return new NegotiateRequest(null);
        }
        try {
            String token = authorizationHeader.substring(SCHEME.length()).trim();
            return new NegotiateRequest(Base64.getDecoder().decode(token));
        } catch (IllegalArgumentException e) {
            return new NegotiateRequest(null);
        }
    }

    /**
     * The token, or null when the request carried none.
     */
    public byte[] token() {
        return token == null ? null : token.clone();
    }
}
