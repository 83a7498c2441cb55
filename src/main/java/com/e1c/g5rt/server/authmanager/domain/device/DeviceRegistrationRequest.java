package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

import java.util.UUID;

/**
 * A device key is to be stored for the user with the given login in the given user list.
 */
public record DeviceRegistrationRequest(String login, UUID userListId, String deviceId,
        DeviceAuthType registrationType, ByteString publicKey) implements AuthEvent {
}
