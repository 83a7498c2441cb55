package com.e1c.g5rt.server.authmanager.app.internal.authentication;

import com.e1c.g5rt.server.authmanager.app.api.authentication.AuthenticationTracker;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.auth.AuthMethod;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Keeps the last sign-in (time and method) of each user in memory and logs it.
 */
@Service("AuthManager.AuthenticationTracker")
public final class AuthenticationTrackerImpl implements AuthenticationTracker {

    private static final Logger LOG = LoggerFactory.getLogger(AuthenticationTrackerImpl.class);

    private final Map<UserKey, LastAuthentication> last = new ConcurrentHashMap<>();
    private final ITimeService timeService;

    public AuthenticationTrackerImpl(ITimeService timeService) {
        this.timeService = timeService;
    }

    @Override
    public void track(UserKey userKey, AuthMethod method) {
        LastAuthentication entry = new LastAuthentication(timeService.now(), method);
        LastAuthentication previous = last.put(userKey, entry);
        LOG.info("User {} signed in by {} at {} (previously {})", userKey, method, entry.time(), previous);
    }

    /**
     * One sign-in: when and how.
     */
    private record LastAuthentication(Instant time, AuthMethod method) {
    }
}
