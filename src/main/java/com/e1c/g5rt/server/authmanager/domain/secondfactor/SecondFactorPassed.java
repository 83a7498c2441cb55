package com.e1c.g5rt.server.authmanager.domain.secondfactor;

import com.e1c.g5rt.server.authmanager.domain.AuthStep;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.session.SessionData;

/**
 * Step that records in the process data that the second factor is passed.
 */
public final class SecondFactorPassed implements AuthStep<SessionData, Void> {

    @Override
    public Void result(UserKey userKey) {
        return null;
    }

    @Override
    public SessionData apply(Void result, SessionData data) {
        return data.withSecondFactorCompleted();
    }
}
