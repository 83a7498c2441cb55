package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

import java.util.List;
import java.util.UUID;

/**
 * The PIN entered to sign in by device is to be checked for the login within the user lists;
 * {@code registerDevice} when the user asked to register the device.
 */
public record DevicePinAuthVerifyStartedEvent(String pin, String login, List<UUID> userListIds,
        String deviceId, boolean registerDevice) implements AuthEvent {
}
