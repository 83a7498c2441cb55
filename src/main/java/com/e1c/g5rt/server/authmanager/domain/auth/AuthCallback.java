package com.e1c.g5rt.server.authmanager.domain.auth;

import com.e1c.g5rt.server.authmanager.domain.AuthStep;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.session.SessionData;

import java.util.function.Function;

/**
 * Step that turns the process's user into an event through the given callback; fails when the
 * process has no user yet.
 */
public final class AuthCallback implements AuthStep<SessionData, AuthEvent> {

    private final Function<UserKey, ? extends AuthEvent> callback;

    public AuthCallback(Function<UserKey, ? extends AuthEvent> callback) {
        this.callback = callback;
    }

    @Override
    public AuthEvent result(UserKey userKey) {
        if (userKey == null) {
            throw new InvalidAuthRequestException("The auth process has no user");
        }
        return callback.apply(userKey);
    }
}
