package com.e1c.g5rt.usermanager.api;

import java.util.Optional;
import java.util.UUID;

/**
 * Stand-in for the user manager API: finds user lists.
 */
public interface IUserManagerUserListLocator {

    Optional<IUserList> findById(UUID userListId);
}
