/*
 * Looks up users in the user manager by login, email or telephone within a given list of user
 * lists. It then either turns the user into a domain UserAccount or passes it, together with a
 * password, to the PasswordAuthenticator. Both public methods go through findUser, so the identity
 * lookup rules are the same for resolving an account and for authenticating.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.server.authmanager.app.api.authentication.PasswordAuthenticator;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.account.UserAccount;
import com.e1c.g5rt.server.authmanager.domain.account.UserAccountBuilder;
import com.e1c.g5rt.server.authmanager.domain.login.LoginAttempt;
import com.e1c.g5rt.server.authmanager.domain.login.LoginEventFactory;
import com.e1c.g5rt.server.authmanager.domain.login.LoginHandler;
import com.e1c.g5rt.server.authmanager.domain.login.LoginName;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserLocalAccount;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;
import com.e1c.g5rt.usermanager.api.IUserManagerUserLocator;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Authenticates and resolves users using the user manager service.
 *
 */
@Component("AuthManager.LoginService")
final class UserLoginService implements LoginHandler {

    /**
     * Taken from the facade once, at construction, and reused for every lookup.
     */
    private final IUserManagerUserLocator userLocator;
    private final PasswordAuthenticator authenticator;

    @Autowired
    UserLoginService(IUserManagerFacade userManagerFacade, PasswordAuthenticator authenticator) {
        this.userLocator = userManagerFacade.userLocator();
        this.authenticator = authenticator;
    }

    @Override
    public UserAccount resolveAccount(LoginEventFactory identity,
                                                   List<UUID> searchedUserListIds) {
        IUser user = findUser(identity, searchedUserListIds);
        // No match yields null rather than an exception, so callers must handle a missing account.
        if (user == null) {
            return null;
        }
        IUserLocalAccount userAccount = user.localAccount();

        // The key pairs the user's id with the id of the user list the user belongs to.
        UserKey userKey = UserKey.of(user.id(), user.userList().id());

        // passwordDisabled is the negation of canAuthenticate on the local account's password
        // settings; a user who cannot authenticate by password gets passwordDisabled true.
        return new UserAccountBuilder()
            .userKey(userKey)
            .login(LoginName.of(userAccount.login()))
            .passwordDisabled(!user.localAccount().passwordAuthentication().canAuthenticate())
            .build();
    }

    @Override
    public LoginAttempt authenticate(LoginEventFactory identity, String password,
                                     List<UUID> searchedUserListIds) {
        // Unlike resolveAccount, there is no null check here: a null from findUser goes straight
        // to the authenticator, which decides the result of the attempt.
        IUser user = findUser(identity, searchedUserListIds);
        return authenticator.authenticate(user, password);
    }

    @Nullable
    private IUser findUser(LoginEventFactory identity, List<UUID> searchedUserListIds) {
        final Optional<IUser> user;
        // Each identity type reads only its own value from the factory.
        switch (identity.type()) {
            case LOGIN:
                String login = identity.getLogin().value();
                user = userLocator.findByLogin(login, searchedUserListIds);
                break;
            case EMAIL:
                String email = identity.getEmail().value();
                // Searches by email first and, only when that finds nothing, treats the same
                // string as a login; an account whose login is the email address but whose email
                // field is empty is still found.
                user = userLocator.findByEmail(email, searchedUserListIds)
                    .or(() -> userLocator.findByLogin(email, searchedUserListIds));
                break;
            case TELEPHONE:
                String phone = identity.getTelephone().value();
                // Same fallback as for email: telephone first, then the same string as a login.
                user = userLocator.findByTelephone(phone, searchedUserListIds)
                    .or(() -> userLocator.findByLogin(phone, searchedUserListIds));
                break;
            default:
                // Any other identity type throws instead of returning null, so an unsupported type
                // is never mistaken for a missing user.
                throw new IllegalArgumentException("Unknown login identity type: " + identity.type());
        }
        // An empty result becomes null, which resolveAccount turns into a null account.
        return user.orElse(null);
    }
}
