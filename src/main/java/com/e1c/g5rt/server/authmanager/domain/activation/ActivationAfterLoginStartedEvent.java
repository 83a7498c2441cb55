package com.e1c.g5rt.server.authmanager.domain.activation;

import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * A signed-in user's account needs activation; the user's data must be loaded for it.
 */
public record ActivationAfterLoginStartedEvent(UserKey userReference) implements AuthEvent {
}
