package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The user signing in by device must enter the PIN.
 */
public record DevicePinAuthConfirmationRequestedEvent(String login) implements AuthEvent {
}
