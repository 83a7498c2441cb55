package com.e1c.g5rt.usermanager.api;

import com.e1c.annotations.Nullable;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Stand-in for the user manager API: a user of a user list; changes are kept by {@link IUserManager#updateUser}.
 */
public interface IUser {

    UUID id();

    String name();

    IUserList userList();

    @Nullable
    IUserLocalAccount localAccount();

    ISecondFactorAuthentication secondFactorAuthentication();

    /** The user's account id in the given external account service. */
    Optional<String> accountId(IAccountServiceType accountServiceType);

    /** Links (or relinks) the user's account in the given external account service. */
    void setAccount(IAccountServiceType accountServiceType, String accountId, Map<String, String> attributes);
}
