package com.e1c.g5rt.server.authmanager.domain.confirmation;

/**
 * A confirmation code was entered wrongly too often.
 */
public final class ConfirmationAttemptsException extends RuntimeException {

    public ConfirmationAttemptsException(String message) {
        super(message);
    }
}
