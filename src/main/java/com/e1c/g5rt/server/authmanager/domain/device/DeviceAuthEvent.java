package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest2;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The process's user is signed in; {@code request} names the user.
 */
public record DeviceAuthEvent(OidcAuthRequest2 request) implements AuthEvent {
}
