package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The repeated PIN did not match; {@code remainingAttempts} tries are left.
 */
public record DevicePinVerificationFailedEvent(int remainingAttempts) implements AuthEvent {

    public int getRemainingAttempts() {
        return remainingAttempts;
    }
}
