/*
 * Step that yields no result: its apply restarts the auth process's data and leaves the process
 * with no user.
 */
package com.e1c.g5rt.server.authmanager.domain.auth;

import com.e1c.g5rt.server.authmanager.domain.AuthStep;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.session.SessionData;

/**
 * Step that starts the auth process over, without a user.
 */
public final class SessionResetStep implements AuthStep<SessionData, Void> {

    @Override
    public Void result(UserKey userKey) {
        return null;
    }

    @Override
    public SessionData apply(Void result, SessionData data) {
        // The key is cleared after reset so that no user remains, whatever reset itself keeps.
        return data.reset().withUserKey(null);
    }
}
