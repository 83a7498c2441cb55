package com.e1c.g5rt.server.auth.oidc;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ClaimsBuilder;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.UUID;

/**
 * Stand-in for the platform's OIDC library: an id_token (RS256 JWT) with the claims it carries.
 */
public final class OidcResponse {

    private static final Duration LIFETIME = Duration.ofHours(1);
    private static final String USER_LIST_ID = "user_list_id";

    private final String token;
    private final Claims claims;

    private OidcResponse(String token, Claims claims) {
        this.token = token;
        this.claims = claims;
    }

    /**
     * Signs an id_token for the signed-in user of {@code authenticated}: iss, sub (user id), aud (client id),
     * nonce, name, user_list_id, iat and exp (one hour later).
     */
    public static OidcResponse create(OidcAuthRequest2 authenticated, String issuer, PrivateKey key, Instant now) {
        OidcAuthRequest request = authenticated.request();
        if (request == null || authenticated.userId() == null || authenticated.userListId() == null) {
            throw new OidcAuthenticationException("No signed-in user for a client request");
        }
        ClaimsBuilder claims = Jwts.claims()
                .issuer(issuer)
                .subject(authenticated.userId().toString())
                .audience().add(request.clientId()).and()
                .add("name", authenticated.getName())
                .add(USER_LIST_ID, authenticated.userListId().toString())
                .issuedAt(Date.from(now))
                .expiration(Date.from(now.plus(LIFETIME)));
        if (request.nonce() != null) {
            claims.add("nonce", request.nonce());
        }
        Claims payload = claims.build();
        return new OidcResponse(Jwts.builder().claims(payload).signWith(key, Jwts.SIG.RS256).compact(), payload);
    }

    /**
     * Verifies an id_token's signature. An expired token is accepted (an id_token_hint may be past its
     * expiry); its signature is checked all the same.
     *
     * @throws OidcAuthenticationException when the token is malformed or its signature does not verify
     */
    public static OidcResponse parse(String idToken, PublicKey key) {
        try {
            return parse(idToken, Jwts.parser().verifyWith(key).build().parseSignedClaims(idToken).getPayload());
        } catch (ExpiredJwtException e) {
            return parse(idToken, e.getClaims());
        } catch (JwtException | IllegalArgumentException e) {
            throw new OidcAuthenticationException("Invalid id_token: " + e.getMessage());
        }
    }

    public String getToken() {
        return token;
    }

    public UUID userId() {
        return UUID.fromString(claims.getSubject());
    }

    public UUID userListId() {
        return UUID.fromString(claims.get(USER_LIST_ID, String.class));
    }

    private static OidcResponse parse(String token, Claims claims) {
        try {
            UUID.fromString(claims.getSubject());
            UUID.fromString(claims.get(USER_LIST_ID, String.class));
        } catch (RuntimeException e) {
            throw new OidcAuthenticationException("id_token lacks a user: " + e.getMessage());
        }
        if (claims.getAudience() == null || claims.getAudience().isEmpty()) {
            throw new OidcAuthenticationException("id_token lacks an audience");
        }
        return new OidcResponse(token, claims);
    }
}
