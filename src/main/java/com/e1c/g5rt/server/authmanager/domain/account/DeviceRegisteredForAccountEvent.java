package com.e1c.g5rt.server.authmanager.domain.account;

import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * A device key was stored for the user.
 */
public record DeviceRegisteredForAccountEvent(UserKey userKey) implements AuthEvent {
}
