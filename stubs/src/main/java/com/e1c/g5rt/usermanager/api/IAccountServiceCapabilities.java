package com.e1c.g5rt.usermanager.api;

/**
 * Stand-in for the user manager API: an account service configured for a user list.
 */
public interface IAccountServiceCapabilities {

    boolean isEnabled();

    IAccountServiceType accountServiceType();
}
