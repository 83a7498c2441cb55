package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The user must confirm the account's existing PIN to register the device.
 */
public record DevicePinConfirmationRequiredEvent() implements AuthEvent {
}
