package com.e1c.g5rt.server.authmanager.domain.login;

import com.e1c.g5rt.server.authmanager.domain.account.AuthenticatedAccount;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceChallenge;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The session goes on as the given account (null: the browser is only sent to
 * {@code redirectUri}); the device challenge is that of a device request, else null.
 */
public record LoginAcceptedEvent(AuthenticatedAccount account, String redirectUri, DeviceChallenge deviceChallenge)
        implements AuthEvent {
}
