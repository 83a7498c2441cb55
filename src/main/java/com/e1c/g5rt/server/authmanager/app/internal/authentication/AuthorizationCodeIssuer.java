/*
 * Turns an authenticated OIDC request into a one-time authorization code. It draws random bytes
 * and encodes them, then builds an AuthRecord holding the code, a user key made from the request's
 * user and list ids, and the request itself. It registers that record with the authentication
 * service, where the token exchange later looks it up.
 */
package com.e1c.g5rt.server.authmanager.app.internal.authentication;

import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest2;
import com.e1c.g5rt.server.authmanager.app.api.authentication.AuthenticationService;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.auth.AuthRecord;
import com.e1c.g5rt.server.authmanager.domain.auth.AuthenticationMethod;

import java.security.SecureRandom;
import java.util.Base64;

import org.springframework.stereotype.Component;

/**
 * Issues a fresh 44-character URL-safe authorization code for a signed-in user and registers it.
 */
@Component("AuthManager.AuthorizationCodeIssuer")
public final class AuthorizationCodeIssuer implements AuthenticationMethod {

    private final SecureRandom random = new SecureRandom();
    private final AuthenticationService authenticationService;

    public AuthorizationCodeIssuer(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    @Override
    public AuthRecord authorize(OidcAuthRequest2 authenticated) {
        // 33 bytes is a multiple of 3, so URL-safe Base64 gives exactly 33 / 3 × 4 = 44 characters
        // and withoutPadding has nothing to strip.
        byte[] bytes = new byte[33];
        random.nextBytes(bytes);
        String code = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        AuthRecord record = new AuthRecord(code, UserKey.of(authenticated.userId(), authenticated.userListId()),
                authenticated);
        // Registering again under the same code (UserAuthenticatedEventHandler does) replaces it with itself.
        authenticationService.register(code, record);
        return record;
    }
}
