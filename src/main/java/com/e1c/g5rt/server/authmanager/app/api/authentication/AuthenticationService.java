package com.e1c.g5rt.server.authmanager.app.api.authentication;

import com.e1c.g5rt.server.auth.oidc.OidcRequest;
import com.e1c.g5rt.server.auth.oidc.OidcResponse;
import com.e1c.g5rt.server.authmanager.domain.auth.AuthRecord;

import java.net.URI;
import java.util.List;
import java.util.UUID;

/**
 * Exchanges issued authorization codes for id_tokens and checks id_tokens it issued.
 */
public interface AuthenticationService {

    /**
     * Keeps an issued authorization code until it is exchanged.
     */
    void register(String code, AuthRecord record);

    /**
     * Exchanges a token request's code for an id_token; the code is usable once.
     *
     * @param requiredListIds user lists the user must belong to; empty means any
     */
    OidcResponse authenticate(OidcRequest request, List<UUID> requiredListIds);

    /**
     * Tells whether the id_token's user got an id_token from this service.
     */
    boolean authenticate(OidcResponse response);

    /**
     * Tells whether the URI is on the origin (scheme and authority) of a client redirect_uri whose code
     * was exchanged here.
     */
    boolean isClientAddress(URI uri);
}
