package com.e1c.g5rt.server.authmanager.domain.confirmation;

import com.e1c.g5rt.server.authmanager.domain.AuthStep;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.session.SessionData;

/**
 * Step that ends the user's contact confirmation; the process must have a user. The process data
 * stay as they are.
 */
public final class ConfirmationCompletedEvent implements AuthStep<SessionData, UserKey> {

    @Override
    public UserKey result(UserKey userKey) {
        if (userKey == null) {
            throw new ConfirmationRequestException("The auth process has no user to confirm");
        }
        return userKey;
    }
}
