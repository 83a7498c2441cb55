package com.e1c.g5rt.usermanager.api;

/**
 * Stand-in for the user manager API: user data (or a sign-in token vouching for a user) is malformed.
 */
public final class UserValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UserValidationException(String message) {
        super(message);
    }
}
