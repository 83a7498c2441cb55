/*
 * Forms a token reply body whose getters Jackson writes under the snake_case keys access_token,
 * token_type and id_token. The token type is always Bearer, and the ID token is whatever the
 * constructor was given, null allowed.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto;

import com.e1c.annotations.Nullable;
import com.fasterxml.jackson.annotation.JsonGetter;

public final class TokenResponse {
    private static final String NOT_IMPLEMENTED = "Not implemented";
    private static final String BEARER_TOKEN_TYPE = "Bearer";
    private final String idToken;

    public TokenResponse(@Nullable String idToken) {
        this.idToken = idToken;
    }

    @JsonGetter("access_token")
    public String getAccessToken() {
        return NOT_IMPLEMENTED;
    }

    @JsonGetter("token_type")
    public String getTokenType() {
        return BEARER_TOKEN_TYPE;
    }

    @JsonGetter("id_token")
    public String getIdToken() {
        return this.idToken;
    }
}
