package com.e1c.g5rt.server.authmanager.app.api.authentication;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.server.authmanager.domain.login.LoginAttempt;
import com.e1c.g5rt.usermanager.api.IUser;

/**
 * Checks a user's local password, counting failures against the login policy.
 */
public interface PasswordAuthenticator {

    /**
     * Checks the password; a null user (none found) always fails.
     */
    LoginAttempt authenticate(@Nullable IUser user, String password);
}
