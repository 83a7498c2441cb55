package com.e1c.g5rt.server.authmanager.domain.confirmation;

import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * Confirmation of the user's contacts starts.
 */
public record ConfirmationStartedEvent(UserKey userKey) implements AuthEvent {
}
