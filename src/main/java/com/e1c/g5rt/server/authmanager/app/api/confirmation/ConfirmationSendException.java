package com.e1c.g5rt.server.authmanager.app.api.confirmation;

/**
 * A confirmation code could not be sent.
 */
public final class ConfirmationSendException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConfirmationSendException(String message) {
        super(message);
    }
}
