package com.e1c.g5rt.usermanager.api;

/**
 * Stand-in for the user manager API: a CAS account service of a user list.
 */
public interface ICasAccountServiceCapabilities extends IAccountServiceCapabilities {

    /** The CAS server's base URL. */
    String serverUrl();
}
