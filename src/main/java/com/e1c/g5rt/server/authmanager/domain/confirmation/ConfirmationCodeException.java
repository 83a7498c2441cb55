package com.e1c.g5rt.server.authmanager.domain.confirmation;

/**
 * A wrong confirmation code was entered.
 */
public final class ConfirmationCodeException extends RuntimeException {

    public ConfirmationCodeException(String message) {
        super(message);
    }
}
