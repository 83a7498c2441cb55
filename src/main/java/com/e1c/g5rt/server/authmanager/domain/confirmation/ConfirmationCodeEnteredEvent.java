package com.e1c.g5rt.server.authmanager.domain.confirmation;

import com.e1c.g5rt.server.authmanager.domain.activation.ActivationCode;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * A code was entered for the session user's contact of the given kind; {@code verifier} checks it.
 */
public record ConfirmationCodeEnteredEvent(ActivationCode type, String code, ConfirmationVerifier verifier)
        implements AuthEvent {
}
