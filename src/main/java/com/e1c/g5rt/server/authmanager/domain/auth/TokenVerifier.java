package com.e1c.g5rt.server.authmanager.domain.auth;

import com.e1c.g5rt.server.auth.oidc.OidcResponse;

/**
 * Tells whether an id_token was issued by this server.
 */
public interface TokenVerifier {

    boolean verify(OidcResponse response);
}
