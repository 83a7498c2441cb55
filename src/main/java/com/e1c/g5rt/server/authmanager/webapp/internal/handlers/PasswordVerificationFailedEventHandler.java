package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.app.api.authentication.LockoutException;
import com.e1c.g5rt.server.authmanager.app.api.authentication.ThrottleException;
import com.e1c.g5rt.server.authmanager.domain.auth.PasswordFailedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.login.LoginAttempt;
import com.e1c.g5rt.server.authmanager.domain.login.LoginPolicy;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.utils.common.time.ITimeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.threeten.bp.Duration;

/**
 * Never returns normally. Every failed password ends in LockoutException or ThrottleException.
 */
@Component("AuthManager.PasswordVerificationFailedEventHandler")
public final class PasswordVerificationFailedEventHandler
        implements DomainEventHandler {
    @Autowired
    private ITimeService timeService;

    public PasswordVerificationFailedEventHandler() {
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext s, AuthEvent e) {
        return handlePasswordFailed(s, (PasswordFailedEvent) e);
    }

    public HttpResponseBase handlePasswordFailed(AuthManagerSessionContext s,
                                                 PasswordFailedEvent e) {
        // Applied first, so the session state is updated before either exception leaves the
        // handler.
        s.applyEvent(e);

        final LoginPolicy policy = s.getAuthData().loginPolicy();
        final LoginAttempt loginAttempt = e.loginAttempt();

        // Lock time is the longer of the attempt's lock duration and the policy lockout. With no
        // attempt, the policy value is used alone.
        if (e.isLocked()) {
            // Логин пользователя заблокирован, таймаут.
            final Duration lockTtl = pickLongerDuration(loginAttempt == null ? null : loginAttempt.lockDuration(),
                    policy.lockoutDuration(timeService)
            );

            throw new LockoutException(lockTtl);
        }

        // The throttle wait is capped by the policy. For example, attempt 30 and policy max 10
        // give 10. No attempt or no timeout gives the policy max.
        final int antibruteForceTimeout = minTimeout(loginAttempt == null ? null : loginAttempt.throttleTimeout(),
                policy
                        .maxThrottleTimeout()
        );

        throw new ThrottleException(antibruteForceTimeout);
    }

    /**
     * Поиск меньшего таймаута.
     */
    private int minTimeout(final Integer antibruteForceTimeout, final int antibruteForceTimeout1) {
        if (antibruteForceTimeout == null)
            return antibruteForceTimeout1;
        return Math.min(antibruteForceTimeout, antibruteForceTimeout1);
    }

    /**
     * Поиск наибольшего времени блокировки из заданных.
     */
    private Duration pickLongerDuration(final java.time.Duration da,
                                        final java.time.Duration db) {
        if (da == null)
            return toThreetenDuration(db);

        if (db == null)
            return toThreetenDuration(da);

        // Equal durations return db, which converts to the same value.
        return toThreetenDuration(da.compareTo(db) > 0 ? da : db);
    }

    private Duration toThreetenDuration(final java.time.Duration db) {
        // Converted through milliseconds, so sub-millisecond parts are dropped. For example, 1.5
        // ms becomes 1 ms.
        return Duration.ofMillis(db.toMillis());
    }
}
