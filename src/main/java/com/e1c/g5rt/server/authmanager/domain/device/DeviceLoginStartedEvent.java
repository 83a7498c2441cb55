package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The device must sign the challenge's nonce with its key of the given type for the given login.
 */
public record DeviceLoginStartedEvent(DeviceChallenge challenge, String login, DeviceAuthType type)
        implements AuthEvent {
}
