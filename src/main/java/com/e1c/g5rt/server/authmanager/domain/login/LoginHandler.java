package com.e1c.g5rt.server.authmanager.domain.login;

import com.e1c.g5rt.server.authmanager.domain.account.UserAccount;

import java.util.List;
import java.util.UUID;

/**
 * Finds and authenticates the user a login names within the given user lists.
 */
public interface LoginHandler {

    /**
     * The account the login names, or null when there is none.
     */
    UserAccount resolveAccount(LoginEventFactory identity, List<UUID> searchedUserListIds);

    LoginAttempt authenticate(LoginEventFactory identity, String password, List<UUID> searchedUserListIds);
}
