package com.e1c.g5rt.usermanager.api;

/**
 * Stand-in for the user manager API: no user list with the given id.
 */
public final class UserListNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UserListNotFoundException(String message) {
        super(message);
    }
}
