package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The session took the verified PIN of the user.
 */
public record PinVerifyCompletedEvent(UserKey userKey) implements AuthEvent {
}
