package com.e1c.g5rt.usermanager.api;

/**
 * Stand-in for the user manager API: the kinds of account services a user list can sign users in with.
 */
public enum AccountServiceType {
    LOCAL, ACTIVE_DIRECTORY, CAS, ESIA
}
