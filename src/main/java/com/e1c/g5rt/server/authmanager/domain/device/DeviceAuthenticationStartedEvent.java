package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * A device started authenticating its user.
 */
public record DeviceAuthenticationStartedEvent() implements AuthEvent {
}
