package com.e1c.g5rt.server.authmanager.domain.activation;

import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The user's activation was confirmed.
 */
public record ActivationConfirmedEvent(UserKey userKey) implements AuthEvent {
}
