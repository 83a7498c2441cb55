package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

import java.util.List;
import java.util.UUID;

/**
 * A signed-in user asked to register the device; the user has the given login in the given user
 * lists.
 */
public record RegistrationRequestedEvent(DeviceChallenge challenge, String login, List<UUID> userListIds)
        implements AuthEvent {

    public DeviceChallenge getChallenge() {
        return challenge;
    }

    public String getLogin() {
        return login;
    }

    public List<UUID> getUserListIds() {
        return userListIds;
    }
}
