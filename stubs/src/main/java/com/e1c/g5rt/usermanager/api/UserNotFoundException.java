package com.e1c.g5rt.usermanager.api;

/**
 * Stand-in for the user manager API: no user with the given id in the given user list.
 */
public final class UserNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UserNotFoundException(String message) {
        super(message);
    }
}
