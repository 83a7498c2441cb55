package com.e1c.g5rt.server.authmanager.domain.registration;

import com.e1c.g5rt.server.authmanager.domain.AuthStep;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.session.SessionData;

/**
 * Step that ends a self-registration; the process must hold the new user.
 */
public final class RegistrationComplete implements AuthStep<SessionData, UserKey> {

    @Override
    public UserKey result(UserKey userKey) {
        if (userKey == null) {
            throw new RegistrationException("No account was registered");
        }
        return userKey;
    }
}
