/*
 * Event carrying the login name and key of a user whose PIN check passed.
 */
package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.login.LoginName;

/**
 * The PIN of the user was right.
 */
public record DevicePinVerifiedEvent(LoginName loginName, UserKey userKey) implements AuthEvent {

    /**
     * Returns the same value as the record's own userKey() accessor.
     */
    public UserKey getUserKey() {
        return userKey;
    }
}
