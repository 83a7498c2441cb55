package com.e1c.g5rt.server.authmanager.domain.registration;

/**
 * A registration or password step the session's state does not allow.
 */
public final class RegistrationException extends RuntimeException {

    public RegistrationException() {
        this("The registration step is not allowed now");
    }

    public RegistrationException(String message) {
        super(message);
    }
}
