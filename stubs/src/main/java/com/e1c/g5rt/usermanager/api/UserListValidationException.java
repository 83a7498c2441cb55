package com.e1c.g5rt.usermanager.api;

/**
 * Stand-in for the user manager API: user list data is malformed.
 */
public final class UserListValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
