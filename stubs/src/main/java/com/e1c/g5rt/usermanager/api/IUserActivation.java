package com.e1c.g5rt.usermanager.api;

/**
 * Stand-in for the user manager API: one way a user list activates new accounts.
 */
public interface IUserActivation {

    boolean isEnabled();

    UserActivationType activationType();
}
