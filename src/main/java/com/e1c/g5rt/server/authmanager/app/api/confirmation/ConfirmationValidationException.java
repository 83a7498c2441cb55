package com.e1c.g5rt.server.authmanager.app.api.confirmation;

/**
 * A confirmation code was entered while none was pending (never sent, used up or expired).
 */
public final class ConfirmationValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConfirmationValidationException(String message) {
        super(message);
    }
}
