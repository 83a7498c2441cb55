package com.e1c.g5rt.usermanager.api;

/**
 * Stand-in for the user manager API: another user of the list already has the login, e-mail or telephone.
 */
public final class UserAlreadyExistsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UserAlreadyExistsException(String message) {
        super(message);
    }
}
