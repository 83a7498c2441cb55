package com.e1c.g5rt.usermanager.api;

import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the user manager API: a user list with its account services and capabilities.
 */
public interface IUserList {

    UUID id();

    Set<? extends IAccountServiceCapabilities> accountServiceCapabilities();

    IUserListCapabilities capabilities();
}
