package com.e1c.g5rt.server.authmanager.domain.auth;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.login.LoginAttempt;

import java.time.Instant;

/**
 * A password was wrong (or not checked, {@code loginAttempt} null, as the session is locked);
 * {@code lockedUntil} is the end of the session's lock, null when not locked;
 * {@code failedAttempts} counts the failures since the last lock or success.
 */
public record PasswordFailedEvent(LoginAttempt loginAttempt, Instant lockedUntil, int failedAttempts)
        implements AuthEvent {

    public boolean isLocked() {
        return lockedUntil != null;
    }
}
