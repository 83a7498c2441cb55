package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * A device could not authenticate its user (or the user skipped it).
 */
public record DeviceAuthenticationFailedEvent() implements AuthEvent {
}
