/*
 * Turns a failed password check into an exception rather than a response. The event is applied to
 * the session first. A locked login then throws LockoutException carrying the longer of the
 * attempt's lock duration and the policy's lockout duration. Any other failure throws
 * ThrottleException carrying the shorter of the attempt's throttle timeout and the policy maximum.
 * The helpers pick those values and convert java.time durations into the threeten type the
 * exception takes.
 */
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

@Component("AuthManager.PasswordVerificationFailedEventHandler")
public final class PasswordVerificationFailedEventHandler
        implements DomainEventHandler {
    @Autowired
    private ITimeService timeService;

    public PasswordVerificationFailedEventHandler() {
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        return handlePasswordFailed(context, (PasswordFailedEvent) event);
    }

    public HttpResponseBase handlePasswordFailed(AuthManagerSessionContext context,
                                                 PasswordFailedEvent event) {
        // The event is applied before either throw, so the failed attempt is recorded in the
        // session even though the method never returns normally.
        context.applyEvent(event);

        final LoginPolicy policy = context.getAuthData().loginPolicy();
        final LoginAttempt loginAttempt = event.loginAttempt();

        // A null loginAttempt gives null for the attempt's value, and the policy value is then
        // used alone.
        if (event.isLocked()) {
            // Логин пользователя заблокирован, таймаут.
            final Duration lockTtl = pickLongerDuration(loginAttempt == null ? null : loginAttempt.lockDuration(),
                    policy.lockoutDuration(timeService)
            );

            throw new LockoutException(lockTtl);
        }

        // The attempt's value is capped by the policy. For example, an attempt timeout of 30 with
        // a policy maximum of 10 gives 10, and a null attempt timeout also gives 10.
        final int antibruteForceTimeout = minTimeout(loginAttempt == null ? null : loginAttempt.throttleTimeout(),
                policy
                        .maxThrottleTimeout()
        );

        throw new ThrottleException(antibruteForceTimeout);
    }

    /**
     * Поиск меньшего таймаута.
     */
    private int minTimeout(final Integer antibruteForceTimeout, final int maxTimeout) {
        // Null means there is no attempt-specific value, so the cap itself becomes the timeout.
        if (antibruteForceTimeout == null)
            return maxTimeout;
        return Math.min(antibruteForceTimeout, maxTimeout);
    }

    /**
     * Поиск наибольшего времени блокировки из заданных.
     */
    private Duration pickLongerDuration(final java.time.Duration first,
                                        final java.time.Duration second) {
        // When one value is missing, the other is used. For example, a null attempt lock with a
        // 15-minute policy lockout gives 15 minutes.
        if (first == null)
            return toThreetenDuration(second);

        if (second == null)
            return toThreetenDuration(first);

        // Equal durations return second, which converts to the same value.
        return toThreetenDuration(first.compareTo(second) > 0 ? first : second);
    }

    private Duration toThreetenDuration(final java.time.Duration duration) {
        // The conversion goes through whole milliseconds, so any sub-millisecond part is dropped;
        // for example, 1.0000005 seconds becomes 1 second.
        return Duration.ofMillis(duration.toMillis());
    }
}
