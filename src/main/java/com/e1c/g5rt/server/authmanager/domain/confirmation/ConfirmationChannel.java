package com.e1c.g5rt.server.authmanager.domain.confirmation;

import com.e1c.g5rt.server.authmanager.domain.activation.ActivationCode;

/**
 * Delivers a confirmation code to a contact.
 */
public interface ConfirmationChannel {

    void send(ActivationCode type, String contact, ConfirmationCode code);
}
