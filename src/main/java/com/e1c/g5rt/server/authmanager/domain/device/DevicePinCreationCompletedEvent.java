package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

import java.util.UUID;

/**
 * The new PIN is to be stored for the user with the given login in the given user list.
 */
public record DevicePinCreationCompletedEvent(String login, UUID userListId, String pin)
        implements AuthEvent {
}
