package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

import java.util.UUID;

/**
 * The user chose to register the device by the given type; login and user list name the user.
 */
public record DeviceRegistrationStartedEvent(DeviceAuthType registrationType, String login, UUID userListId)
        implements AuthEvent {
}
