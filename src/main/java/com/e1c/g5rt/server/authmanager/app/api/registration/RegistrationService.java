package com.e1c.g5rt.server.authmanager.app.api.registration;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.server.authmanager.domain.AuthStep;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationCode;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.registration.RegistrationContactType;
import com.e1c.g5rt.server.authmanager.domain.session.SessionData;

import java.util.Set;
import java.util.UUID;

/**
 * Self-registration of local accounts and password changes.
 */
public interface RegistrationService {

    /**
     * Step giving the contact kinds a new account of the list may confirm.
     */
    AuthStep<SessionData, Set<RegistrationContactType>> listContactMethods(UUID userListId);

    /**
     * Step creating the active local account and making it the process's user.
     */
    AuthStep<SessionData, UserKey> createAccount(UUID userListId, String login, String password,
            @Nullable String telephone, @Nullable String email);

    /**
     * Step setting the telephone or e-mail of the process's user.
     */
    AuthStep<SessionData, Void> updateField(ActivationCode type, String value);

    /**
     * Step setting the password of the process's user.
     */
    AuthStep<SessionData, Void> changePassword(String password);

    /**
     * Event changing the session user's password (a required change).
     */
    AuthEvent createPasswordChange(String password);

    /**
     * Event setting the session user's password (restore).
     */
    AuthEvent createPasswordRestore(String password);
}
