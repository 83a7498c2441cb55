package com.e1c.g5rt.server.authmanager.domain.account;

import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest2;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The user's account is active now; {@code authRequest} names the user.
 */
public record AccountCreatedEvent(UserKey userKey, OidcAuthRequest2 authRequest) implements AuthEvent {
}
