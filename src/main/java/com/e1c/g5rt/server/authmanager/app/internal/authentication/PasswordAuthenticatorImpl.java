/*
 * Decides one password attempt per call and keeps failure state in memory per user key. A lock
 * still running refuses the attempt outright, and an expired lock is forgotten. A right password
 * clears the count, while a wrong one either throttles or, at the policy's limit, starts a lock.
 * The policy is always LoginPolicy.DEFAULT.
 */
package com.e1c.g5rt.server.authmanager.app.internal.authentication;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.server.authmanager.app.api.authentication.PasswordAuthenticator;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.login.LoginAttempt;
import com.e1c.g5rt.server.authmanager.domain.login.LoginPolicy;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Checks local passwords and counts failures per user in memory: each failure doubles the
 * throttle timeout, and {@link LoginPolicy#maxFailedAttempts()} failures lock the user for
 * {@link LoginPolicy#lockout()}.
 */
@Service("AuthManager.PasswordAuthenticator")
public final class PasswordAuthenticatorImpl implements PasswordAuthenticator {

    private final LoginPolicy policy = LoginPolicy.DEFAULT;
    private final Map<UserKey, Failures> failures = new ConcurrentHashMap<>();
    private final ITimeService timeService;

    public PasswordAuthenticatorImpl(ITimeService timeService) {
        this.timeService = timeService;
    }

    @Override
    public LoginAttempt authenticate(@Nullable IUser user, String password) {
        if (user == null) {
            // With no user there is no key to count against, so the failure carries a throttle of
            // 1, the same as a known user's first failure.
            return LoginAttempt.failure(null, null, 1);
        }
        UserKey key = UserKey.of(user.id(), user.userList().id());
        Instant now = timeService.now();
        Failures current = failures.get(key);
        if (current != null && current.lockedUntil() != null) {
            if (now.isBefore(current.lockedUntil())) {
                return LoginAttempt.failure(key, Duration.between(now, current.lockedUntil()), null);
            }
            // An expired lock drops the whole entry, so counting restarts from zero with this
            // attempt.
            failures.remove(key);
        }
        var account = user.localAccount();
        if (account != null && account.passwordAuthentication().canAuthenticate()
                && account.passwordAuthentication().verify(password)) {
            failures.remove(key);
            return LoginAttempt.success(key);
        }
        Failures next = failures.merge(key, new Failures(1, null), (old, one) -> new Failures(old.count() + 1, null));
        if (next.count() >= policy.maxFailedAttempts()) {
            // The lock keeps the count it reached; the first call after the lock ends removes the
            // entry.
            failures.put(key, new Failures(next.count(), now.plus(policy.lockout())));
            return LoginAttempt.failure(key, policy.lockout(), null);
        }
        // The throttle doubles per failure (1, 2, 4 and 8 for counts 1 to 4) up to
        // maxThrottleTimeout. Capping the shift at 30 keeps 1L << n within int range before the
        // cast.
        int throttle = (int) Math.min(1L << Math.min(next.count() - 1, 30), policy.maxThrottleTimeout());
        return LoginAttempt.failure(key, null, throttle);
    }

    /**
     * Failed attempts so far and, once locked, the end of the lock.
     */
    private record Failures(int count, @Nullable Instant lockedUntil) {
    }
}
