package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * A device proved its user.
 */
public record DeviceAuthVerifiedEvent(UserKey userKey) implements AuthEvent {
}
