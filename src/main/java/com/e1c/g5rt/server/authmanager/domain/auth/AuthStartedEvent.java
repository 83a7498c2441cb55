package com.e1c.g5rt.server.authmanager.domain.auth;

import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest2;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceChallenge;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * An OIDC authorization request starts a sign-in: the code issuer to end it with, the request,
 * and the challenge of a device request (else null).
 */
public record AuthStartedEvent(AuthenticationMethod authenticationMethod, OidcAuthRequest2 request,
        DeviceChallenge device) implements AuthEvent {
}
