package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * A device proved its user with the key of the given type (a PIN key still asks for the PIN).
 */
public record DeviceAuthVerifiedEvent(UserKey userKey, DeviceAuthType type) implements AuthEvent {
}
