package com.e1c.g5rt.server.authmanager.domain.confirmation;

import com.e1c.g5rt.server.authmanager.domain.AuthStep;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.session.SessionData;

/**
 * Step that records in the process data that the user's contact confirmation is done; the
 * process must have a user.
 */
public final class ConfirmationCompletedEvent implements AuthStep<SessionData, UserKey> {

    @Override
    public UserKey result(UserKey userKey) {
        if (userKey == null) {
            throw new ConfirmationRequestException("The auth process has no user to confirm");
        }
        return userKey;
    }

    @Override
    public SessionData apply(UserKey user, SessionData data) {
        return data.withConfirmationCompleted();
    }
}
