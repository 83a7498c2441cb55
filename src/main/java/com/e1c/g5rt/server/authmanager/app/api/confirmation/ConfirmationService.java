package com.e1c.g5rt.server.authmanager.app.api.confirmation;

import com.e1c.g5rt.server.authmanager.domain.AuthStep;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationCode;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationOption;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ConfirmationCode;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.session.SessionData;

import java.util.List;

/**
 * Confirms a user's telephone and e-mail by codes and activates the account; each command
 * returns the event that carries the work to the session.
 */
public interface ConfirmationService {

    /**
     * Step giving the contacts of the process's user and whether each still needs confirming.
     */
    AuthStep<SessionData, List<ActivationOption>> getActivationOptions();

    /**
     * Event that checks the code entered for the session's contact of the given type.
     */
    AuthEvent verifyCode(ActivationCode type, String code);

    /**
     * Event that activates the account and marks its confirmed contacts.
     */
    AuthEvent completeActivation();

    /**
     * Event that marks the contacts confirmed in the session confirmed on the account.
     */
    AuthEvent completeConfirmation();

    /**
     * Event that sends the code to the session's contact of the given type.
     */
    AuthEvent sendCode(ActivationCode type, ConfirmationCode code);

    /**
     * Event that starts confirming the user's contacts; {@code passwordRequired} changes nothing
     * here, as the caller itself sends the browser to set the password first.
     */
    AuthEvent startConfirmation(UserKey userKey, boolean passwordRequired);

    /**
     * Event that starts the account activation.
     */
    AuthEvent startActivation();

    /**
     * Event that sends an activation code, as {@link #sendCode}.
     */
    AuthEvent requestActivation(ActivationCode type, ConfirmationCode code);
}
