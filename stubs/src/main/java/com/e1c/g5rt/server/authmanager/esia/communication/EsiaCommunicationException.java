package com.e1c.g5rt.server.authmanager.esia.communication;

/**
 * Stand-in for the ESIA integration: an exchange with ESIA failed (the stand-in: a code presented by another client or redirect URI).
 */
public final class EsiaCommunicationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EsiaCommunicationException(String message) {
        super(message);
    }
}
