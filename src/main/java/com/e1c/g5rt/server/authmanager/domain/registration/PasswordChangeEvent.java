package com.e1c.g5rt.server.authmanager.domain.registration;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The session's user sets a new password ({@code restore} when restoring a forgotten one);
 * {@code updater} stores it.
 */
public record PasswordChangeEvent(String password, PasswordUpdater updater, boolean restore) implements AuthEvent {

    @Override
    public String toString() {
        return "PasswordChangeEvent[restore=" + restore + "]";
    }
}
