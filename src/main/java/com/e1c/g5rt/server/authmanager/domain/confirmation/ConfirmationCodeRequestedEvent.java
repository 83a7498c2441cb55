package com.e1c.g5rt.server.authmanager.domain.confirmation;

import com.e1c.g5rt.server.authmanager.domain.activation.ActivationCode;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * A code is to be sent over {@code channel} to the session user's contact of the given kind.
 */
public record ConfirmationCodeRequestedEvent(ActivationCode type, ConfirmationCode code,
        ConfirmationChannel channel) implements AuthEvent {
}
