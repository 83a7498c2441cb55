package com.e1c.g5rt.server.authmanager.domain.auth;

import com.e1c.g5rt.server.authmanager.domain.device.DeviceChallenge;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

import java.util.List;
import java.util.UUID;

/**
 * A known device signs in: the device, the login to sign in with, the device's token, whether the
 * device belongs to a user, and the user lists to search.
 */
public record AuthRequest(DeviceChallenge device, String login, String deviceToken, boolean knownDevice,
        List<UUID> userListIds) implements AuthEvent {
}
