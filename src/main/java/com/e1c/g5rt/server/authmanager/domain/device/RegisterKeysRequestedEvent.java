package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The device must create a key of the given type for the user with the given login.
 */
public record RegisterKeysRequestedEvent(String login, DeviceAuthType type) implements AuthEvent {

    public String getLogin() {
        return login;
    }

    public DeviceAuthType getType() {
        return type;
    }
}
