package com.e1c.g5rt.usermanager.api;

/**
 * Stand-in for the user manager API: whether users may register themselves in a user list.
 */
public interface ISelfRegistration {

    boolean isEnabled();
}
