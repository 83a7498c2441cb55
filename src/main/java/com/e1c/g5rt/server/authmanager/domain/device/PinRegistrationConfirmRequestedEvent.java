package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * A new PIN was chosen; the user must enter it again.
 */
public record PinRegistrationConfirmRequestedEvent(String pin) implements AuthEvent {
}
