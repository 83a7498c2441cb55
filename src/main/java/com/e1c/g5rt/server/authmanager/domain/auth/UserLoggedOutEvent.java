package com.e1c.g5rt.server.authmanager.domain.auth;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The user signed out; the browser goes to {@code redirectUri}, with the login hint (may be null)
 * and the force-login flag for the next sign-in.
 */
public record UserLoggedOutEvent(String redirectUri, String loginHint, boolean forceLogin) implements AuthEvent {

    public boolean isForceLogin() {
        return forceLogin;
    }
}
