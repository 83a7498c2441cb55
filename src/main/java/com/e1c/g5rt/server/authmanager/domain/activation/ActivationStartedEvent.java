package com.e1c.g5rt.server.authmanager.domain.activation;

import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.login.EmailAddress;
import com.e1c.g5rt.server.authmanager.domain.login.LoginName;
import com.e1c.g5rt.server.authmanager.domain.login.PhoneNumber;

/**
 * Activation of the user's account starts; login and contacts (each may be null) are the ones
 * confirmation codes go to.
 */
public record ActivationStartedEvent(UserKey userKey, LoginName login, PhoneNumber telephone, EmailAddress email)
        implements AuthEvent {
}
