package com.e1c.g5rt.server.authmanager.app.api.authentication;

import com.e1c.g5rt.usermanager.api.IUser;

/**
 * Checks the PIN code of a user's mobile device registration.
 */
public interface PinAuthenticationService {

    /**
     * Returns when the PIN is right.
     *
     * @throws PinInvalidException when it is wrong and attempts remain
     * @throws PinAttemptsExceededException when no attempts remain (the PIN is then reset)
     */
    void verify(IUser user, String pin);
}
