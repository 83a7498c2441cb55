package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

import java.util.List;
import java.util.UUID;

/**
 * The PIN of the user of the device is to be reset; {@code userListIds} are the user lists to
 * search.
 */
public record PinCodeResetEvent(String deviceId, List<UUID> userListIds) implements AuthEvent {
}
