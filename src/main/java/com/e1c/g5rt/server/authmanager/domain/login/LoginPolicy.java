package com.e1c.g5rt.server.authmanager.domain.login;

import com.e1c.g5rt.utils.common.time.ITimeService;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;

/**
 * Limits on failed password tries, and the time until which a session stays locked.
 */
public final class LoginPolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Five failed tries lock for five minutes; a throttle wait is at most 30 seconds.
     */
    public static final LoginPolicy DEFAULT = new LoginPolicy(5, Duration.ofMinutes(5), 30, null);

    private final int maxFailedAttempts;
    private final Duration lockout;
    private final int maxThrottleTimeout;
    private final Instant lockedUntil;

    private LoginPolicy(int maxFailedAttempts, Duration lockout, int maxThrottleTimeout, Instant lockedUntil) {
        this.maxFailedAttempts = maxFailedAttempts;
        this.lockout = lockout;
        this.maxThrottleTimeout = maxThrottleTimeout;
        this.lockedUntil = lockedUntil;
    }

    /**
     * This policy for a session locked until the given time (null: not locked).
     */
    public LoginPolicy withLockedUntil(Instant until) {
        return new LoginPolicy(maxFailedAttempts, lockout, maxThrottleTimeout, until);
    }

    public int maxFailedAttempts() {
        return maxFailedAttempts;
    }

    public Duration lockout() {
        return lockout;
    }

    public int maxThrottleTimeout() {
        return maxThrottleTimeout;
    }

    /**
     * Time left until a locked session unlocks; the full lockout when no lock time is known.
     */
    public Duration lockoutDuration(ITimeService timeService) {
        if (lockedUntil == null) {
            return lockout;
        }
        Duration left = Duration.between(timeService.now(), lockedUntil);
        return left.isNegative() ? Duration.ZERO : left;
    }
}
