package com.e1c.g5rt.server.authmanager.domain.auth;

import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest2;

/**
 * Issues authorization codes for signed-in users.
 */
public interface AuthenticationMethod {

    /**
     * Issues a fresh authorization code for the user the request names.
     */
    AuthRecord authorize(OidcAuthRequest2 authenticated);
}
