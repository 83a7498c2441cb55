package com.e1c.g5rt.server.authmanager.domain.login;

import com.e1c.g5rt.server.authmanager.domain.UserKey;

import java.time.Duration;

/**
 * Outcome of one password check: the user on success; on failure the user (if known), how long
 * the user is locked out and how many seconds the next try must wait, each when it applies.
 */
public final class LoginAttempt {

    private final boolean successful;
    private final UserKey userKey;
    private final Duration lockDuration;
    private final Integer throttleTimeout;

    private LoginAttempt(boolean successful, UserKey userKey, Duration lockDuration, Integer throttleTimeout) {
        this.successful = successful;
        this.userKey = userKey;
        this.lockDuration = lockDuration;
        this.throttleTimeout = throttleTimeout;
    }

    public static LoginAttempt success(UserKey userKey) {
        return new LoginAttempt(true, userKey, null, null);
    }

    public static LoginAttempt failure(UserKey userKey, Duration lockDuration, Integer throttleTimeout) {
        return new LoginAttempt(false, userKey, lockDuration, throttleTimeout);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public UserKey userKey() {
        return userKey;
    }

    public Duration lockDuration() {
        return lockDuration;
    }

    public Integer throttleTimeout() {
        return throttleTimeout;
    }
}
