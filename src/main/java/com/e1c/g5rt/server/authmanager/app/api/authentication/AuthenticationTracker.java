package com.e1c.g5rt.server.authmanager.app.api.authentication;

import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.auth.AuthMethod;

/**
 * Records when and how each user signs in.
 */
public interface AuthenticationTracker {

    /**
     * Records a successful sign-in of the user by the given method.
     */
    void track(UserKey userKey, AuthMethod method);
}
