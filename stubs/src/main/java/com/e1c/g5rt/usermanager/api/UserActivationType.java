package com.e1c.g5rt.usermanager.api;

/**
 * Stand-in for the user manager API: the channels over which a user list activates new accounts.
 */
public enum UserActivationType {
    SMS, EMAIL
}
