package com.e1c.g5rt.server.authmanager.domain.registration;

/**
 * Contact a self-registering user may give.
 */
public enum RegistrationContactType {
    TELEPHONE_CONTACT,
    EMAIL_CONTACT
}
