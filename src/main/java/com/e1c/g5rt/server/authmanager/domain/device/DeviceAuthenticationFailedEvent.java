package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * A device could not authenticate its user; {@code error} is the device's error, or null.
 */
public record DeviceAuthenticationFailedEvent(String error) implements AuthEvent {
}
