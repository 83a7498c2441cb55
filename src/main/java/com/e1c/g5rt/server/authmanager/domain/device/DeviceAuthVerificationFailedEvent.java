package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * A device's answer to its challenge did not verify.
 */
public record DeviceAuthVerificationFailedEvent() implements AuthEvent {
}
