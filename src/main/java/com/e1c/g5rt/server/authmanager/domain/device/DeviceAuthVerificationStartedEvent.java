package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

import java.util.List;
import java.util.UUID;

/**
 * A device answered its challenge: the device id, login, signature of the nonce, key type, the
 * challenge and the user lists to search.
 */
public record DeviceAuthVerificationStartedEvent(String deviceId, String login, ByteString signature,
        DeviceAuthType type, DeviceChallenge challenge, List<UUID> userListIds) implements AuthEvent {
}
