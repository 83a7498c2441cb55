package com.e1c.g5rt.server.authmanager.domain.confirmation;

import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationCode;

/**
 * Delivers a confirmation code to the given contact, or, when it is null, to the user's own
 * contact of the kind ({@code confirmedOnly}: only a confirmed one); returns the contact used.
 */
public interface ConfirmationChannel {

    String send(ActivationCode type, UserKey user, String contact, boolean confirmedOnly, ConfirmationCode code);
}
