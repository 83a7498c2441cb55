package com.e1c.g5rt.server.authmanager.domain.confirmation;

import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * Confirmation of the user's contacts starts; {@code passwordRequired} when a password must be set
 * first.
 */
public record ConfirmationStartedEvent(UserKey userKey, boolean passwordRequired) implements AuthEvent {
}
