package com.e1c.g5rt.server.auth.oidc;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.http.HttpHeaders;
import org.springframework.util.MultiValueMap;

/**
 * Stand-in for the platform's OIDC library: reads a token endpoint request from its form and headers.
 */
public final class OidcRequestParser {

    private static final String BASIC = "Basic ";

    private OidcRequestParser() {
    }

    /**
     * Client id and secret come from an HTTP Basic Authorization header when there is one (each part
     * form-url-encoded, RFC 6749 2.3.1), else from the form's client_id and client_secret.
     *
     * @throws InvalidOidcRequestException when the grant type is not authorization_code, a parameter is
     *                                     missing or the Authorization header is malformed
     */
    public static OidcRequest parse(MultiValueMap<String, String> form, HttpHeaders headers) {
        if (!"authorization_code".equals(form.getFirst("grant_type"))) {
            throw new InvalidOidcRequestException("Unsupported grant_type");
        }
        String clientId = form.getFirst("client_id");
        String clientSecret = form.getFirst("client_secret");
        String authorization = headers.getFirst(HttpHeaders.AUTHORIZATION);
        if (authorization != null && authorization.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
            String credentials;
            try {
                credentials = new String(Base64.getDecoder().decode(authorization.substring(BASIC.length()).trim()),
                        StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new InvalidOidcRequestException("Malformed Basic credentials");
            }
            int colon = credentials.indexOf(':');
            if (colon < 0) {
                throw new InvalidOidcRequestException("Malformed Basic credentials");
            }
            clientId = URLDecoder.decode(credentials.substring(0, colon), StandardCharsets.UTF_8);
            clientSecret = URLDecoder.decode(credentials.substring(colon + 1), StandardCharsets.UTF_8);
        }
        return new OidcRequest.OidcRequestBuilder()
                .grantType("authorization_code")
                .redirectUri(required(form.getFirst("redirect_uri"), "redirect_uri"))
                .code(required(form.getFirst("code"), "code"))
                .clientId(required(clientId, "client_id"))
                .clientSecret(clientSecret)
                .build();
    }

    private static String required(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new InvalidOidcRequestException("Missing parameter " + name);
        }
        return value;
    }
}
