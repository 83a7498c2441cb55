package com.e1c.g5rt.server.authmanager.domain.registration;

import com.e1c.g5rt.server.authmanager.domain.UserKey;

/**
 * Sets a user's new password.
 */
public interface PasswordUpdater {

    void update(UserKey user, String password);
}
