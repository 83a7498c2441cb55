/*
 * Implements sign-in tracking as one INFO log line per call, holding the user key, the method and
 * the current instant; nothing is stored or counted.
 */
package com.e1c.g5rt.server.authmanager.app.internal.authentication;

import com.e1c.g5rt.server.authmanager.app.api.authentication.AuthenticationTracker;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.auth.AuthMethod;
import com.e1c.g5rt.utils.common.time.ITimeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Logs each sign-in of a user: time and method.
 */
@Service("AuthManager.AuthenticationTracker")
public final class AuthenticationTrackerImpl implements AuthenticationTracker {

    private static final Logger LOG = LoggerFactory.getLogger(AuthenticationTrackerImpl.class);

    private final ITimeService timeService;

    public AuthenticationTrackerImpl(ITimeService timeService) {
        this.timeService = timeService;
    }

    @Override
    public void track(UserKey userKey, AuthMethod method) {
        // The instant comes from the injected time service, so the logged time follows whatever
        // clock that service supplies.
        LOG.info("User {} signed in by {} at {}", userKey, method, timeService.now());
    }
}
