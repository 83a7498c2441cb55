package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The user skipped (or could not finish) registering the device.
 */
public record RegistrationSkippedEvent() implements AuthEvent {
}
