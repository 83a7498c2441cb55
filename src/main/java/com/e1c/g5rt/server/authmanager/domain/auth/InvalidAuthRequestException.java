package com.e1c.g5rt.server.authmanager.domain.auth;

/**
 * A request the session's state does not allow.
 */
public final class InvalidAuthRequestException extends RuntimeException {

    public InvalidAuthRequestException(String message) {
        super(message);
    }
}
