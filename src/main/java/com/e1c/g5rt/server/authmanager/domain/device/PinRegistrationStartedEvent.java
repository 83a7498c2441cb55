package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The user must choose a new PIN.
 */
public record PinRegistrationStartedEvent() implements AuthEvent {
}
