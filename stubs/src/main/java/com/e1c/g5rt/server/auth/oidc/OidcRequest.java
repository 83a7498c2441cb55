/*
 * Holds the token request values a builder collected; build() copies them as set, so any field
 * left unset stays null.
 */
package com.e1c.g5rt.server.auth.oidc;

import com.e1c.annotations.Nullable;

/**
 * Stand-in for the platform's OIDC library: a token endpoint request (authorization code grant).
 */
public final class OidcRequest {

    private final String grantType;
    private final String redirectUri;
    private final String code;
    private final String clientId;
    private final String clientSecret;

    private OidcRequest(OidcRequestBuilder builder) {
        this.grantType = builder.grantType;
        this.redirectUri = builder.redirectUri;
        this.code = builder.code;
        this.clientId = builder.clientId;
        this.clientSecret = builder.clientSecret;
    }

    public String getGrantType() {
        return grantType;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getCode() {
        return code;
    }

    public String getClientId() {
        return clientId;
    }

    @Nullable
    public String getClientSecret() {
        return clientSecret;
    }

    /**
     * Builds an {@link OidcRequest}.
     */
    public static final class OidcRequestBuilder {
        private String grantType;
        private String redirectUri;
        private String code;
        private String clientId;
        private String clientSecret;

        public OidcRequestBuilder grantType(String grantType) {
            this.grantType = grantType;
            return this;
        }

        public OidcRequestBuilder redirectUri(String redirectUri) {
            this.redirectUri = redirectUri;
            return this;
        }

        public OidcRequestBuilder code(String code) {
            this.code = code;
            return this;
        }

        public OidcRequestBuilder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public OidcRequestBuilder clientSecret(@Nullable String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public OidcRequest build() {
            return new OidcRequest(this);
        }
    }
}
