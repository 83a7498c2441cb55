package com.e1c.g5rt.usermanager.api;

import com.e1c.annotations.Nullable;

import java.util.UUID;

/**
 * Stand-in for the user manager API: creates users and stores changes made to them.
 */
public interface IUserManager {

    /**
     * Stores the changes made to a user object got from this user manager.
     *
     * @throws UserNotFoundException when the user is not (any longer) in its list
     * @throws UserAlreadyExistsException when another user of the list has the login, e-mail or telephone
     */
    void updateUser(IUser user);

    /**
     * Creates an inactive user with a local account.
     *
     * @throws UserListNotFoundException when there is no such list
     * @throws UserAlreadyExistsException when the login, e-mail or telephone is taken in that list
     */
    IUser createLocalUser(UUID userListId, String login, String password, @Nullable String telephone,
            @Nullable String email);

    /**
     * Creates a user without a local account (signed in through external accounts).
     *
     * @throws UserListNotFoundException when there is no such list
     */
    IUser createUser(UUID userListId, String name);
}
