package com.e1c.g5rt.server.authmanager.domain.negotiate;

import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest2;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The user proved by Negotiate; {@code request} names the user.
 */
public record NegotiateSucceededEvent(OidcAuthRequest2 request) implements AuthEvent {
}
