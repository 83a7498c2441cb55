package com.e1c.g5rt.server.authmanager.domain.login;

import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The password of the user was right; {@code resetSession} when the session earlier held another
 * user, {@code registerDevice} when the user asked to register the device.
 */
public record PasswordVerifiedEvent(UserKey userKey, boolean resetSession, boolean registerDevice)
        implements AuthEvent {

    public boolean shouldResetSession() {
        return resetSession;
    }
}
