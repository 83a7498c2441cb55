package com.e1c.g5rt.usermanager.api;

/**
 * Stand-in for the user manager API: a user list with the given id or name exists already.
 */
public final class UserListAlreadyExistsException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
