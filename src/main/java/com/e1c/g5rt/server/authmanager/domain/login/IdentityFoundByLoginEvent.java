package com.e1c.g5rt.server.authmanager.domain.login;

import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest2;
import com.e1c.g5rt.server.authmanager.domain.account.UserAccount;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceChallenge;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The typed login names a user: the session's request for that user, the device challenge of a
 * device request (else null), the typed login and the account found.
 */
public record IdentityFoundByLoginEvent(OidcAuthRequest2 authRequest, DeviceChallenge deviceChallenge,
        LoginEventFactory loginEvent, UserAccount account) implements AuthEvent {
}
