package com.e1c.g5rt.server.authmanager.domain.activation;

/**
 * Contact a confirmation code goes to.
 */
public enum ActivationCode {
    EMAIL,
    TELEPHONE
}
