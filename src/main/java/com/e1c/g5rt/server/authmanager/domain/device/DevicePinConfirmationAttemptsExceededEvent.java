package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The PIN was confirmed wrongly too often.
 */
public record DevicePinConfirmationAttemptsExceededEvent() implements AuthEvent {
}
