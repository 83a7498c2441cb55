package com.e1c.g5rt.usermanager.api;

/**
 * Stand-in for the user manager API: the entry point that hands out the user manager's parts.
 */
public interface IUserManagerFacade {

    IUserManagerUserLocator userLocator();

    IUserManagerUserListLocator userListLocator();

    IUserManager userManager();
}
