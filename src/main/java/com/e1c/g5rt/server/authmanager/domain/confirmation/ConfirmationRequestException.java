package com.e1c.g5rt.server.authmanager.domain.confirmation;

/**
 * A confirmation step the session's state does not allow.
 */
public final class ConfirmationRequestException extends RuntimeException {

    public ConfirmationRequestException(String message) {
        super(message);
    }
}
