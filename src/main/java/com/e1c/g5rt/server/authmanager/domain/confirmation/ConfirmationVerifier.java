package com.e1c.g5rt.server.authmanager.domain.confirmation;

import com.e1c.g5rt.server.authmanager.domain.activation.ActivationCode;

/**
 * Checks a code entered for a contact; throws {@link ConfirmationCodeException} when it is wrong
 * and {@link ConfirmationAttemptsException} when too many tries were made.
 */
public interface ConfirmationVerifier {

    void verify(ActivationCode type, String contact, String code);
}
