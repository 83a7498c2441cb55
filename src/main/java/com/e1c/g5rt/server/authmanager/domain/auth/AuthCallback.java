package com.e1c.g5rt.server.authmanager.domain.auth;

import com.e1c.g5rt.server.authmanager.domain.AuthStep;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.session.SessionData;

import java.util.function.Function;

/**
 * Step that turns the process's user into an event through the given callback; fails when the
 * process has no user yet, or still waits for the second factor it asked for after a first one.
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

    @Override
    public SessionData apply(AuthEvent result, SessionData data) {
        if (data.authMethod() != null && !data.isSecondFactorCompleted()) {
            throw new InvalidAuthRequestException("The sign-in still waits for a step: SECOND_FACTOR");
        }
        return data;
    }
}
