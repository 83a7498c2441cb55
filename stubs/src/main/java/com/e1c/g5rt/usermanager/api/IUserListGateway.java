package com.e1c.g5rt.usermanager.api;

/**
 * Stand-in for the user manager API: an SMS or mail gateway configured for a user list.
 */
public interface IUserListGateway {

    String name();
}
