/*
 * Builds the auth steps and events for self-registration: listing the contact channels a list can
 * activate by, creating an already active local account, changing its telephone or e-mail, and
 * setting passwords. Every step does its checks and lookups when it runs, not when it is built.
 * createAccount stores the new user's key in the session data through withRegisteredUser, and the
 * steps from ownAccountStep later read that registered flag, or an inactive account without a
 * password, before they touch the user. Every write ends in updateUser of the user manager.
 */
package com.e1c.g5rt.server.authmanager.app.internal.registration;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.server.authmanager.app.api.registration.RegistrationService;
import com.e1c.g5rt.server.authmanager.app.internal.delivery.ContactMessenger;
import com.e1c.g5rt.server.authmanager.domain.AuthStep;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationCode;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.registration.PasswordChangeEvent;
import com.e1c.g5rt.server.authmanager.domain.registration.RegistrationContactType;
import com.e1c.g5rt.server.authmanager.domain.registration.RegistrationException;
import com.e1c.g5rt.server.authmanager.domain.session.SessionData;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserList;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.springframework.stereotype.Service;

/**
 * Creates local accounts in user lists that allow self-registration and changes passwords
 * through the user manager.
 */
@Service("AuthManager.RegistrationService")
public final class RegistrationServiceImpl implements RegistrationService {

    /**
     * Every lookup (user lists, users) and every update in this class goes through this facade.
     */
    private final IUserManagerFacade userManager;

    public RegistrationServiceImpl(IUserManagerFacade userManager) {
        this.userManager = userManager;
    }

    @Override
    public AuthStep<SessionData, Set<RegistrationContactType>> listContactMethods(UUID userListId) {
        // The key passed in is ignored. The list is looked up when the step runs, so a list that
        // stopped allowing self-registration throws RegistrationException here. Example: a list
        // with an enabled SMS activation and an SMS gateway but no SMTP gateway gives
        // {TELEPHONE_CONTACT}.
        return userKey -> {
            IUserList list = findSelfRegistrationList(userListId);
            // When neither channel qualifies, the caller gets an empty set, not an exception.
            Set<RegistrationContactType> contacts = EnumSet.noneOf(RegistrationContactType.class);
            if (ContactMessenger.canActivate(list, true)) {
                contacts.add(RegistrationContactType.TELEPHONE_CONTACT);
            }
            if (ContactMessenger.canActivate(list, false)) {
                contacts.add(RegistrationContactType.EMAIL_CONTACT);
            }
            return contacts;
        };
    }

    @Override
    public AuthStep<SessionData, UserKey> createAccount(UUID userListId, String login, String password,
            @Nullable String telephone, @Nullable String email) {
        return new AuthStep<>() {
            @Override
            public UserKey result(@Nullable UserKey userKey) {
                // Called only for its check, so a list without self-registration fails before the
                // login and password are looked at.
                findSelfRegistrationList(userListId);
                // A login of only spaces is rejected here, while requirePassword rejects only null
                // or empty, so a password of spaces passes.
                if (login == null || login.isBlank()) {
                    throw new RegistrationException("The login of a new account is empty");
                }
                requirePassword(password);
                IUser user = userManager.userManager().createLocalUser(userListId, login, password, telephone, email);
                // a self-registered account signs in with its password at once; its contacts stay unconfirmed
                user.localAccount().activate();
                // Hands the activation made on the user object to the user manager.
                userManager.userManager().updateUser(user);
                // Pairs the new user's id with the list id given by the caller; apply stores this
                // key in the session.
                return UserKey.of(user.id(), userListId);
            }

            @Override
            public SessionData apply(UserKey created, SessionData data) {
                // AuthStepRunner calls apply only after result returned, so the session is marked
                // registered only when the account exists; later field and password changes depend
                // on that mark.
                return data.withRegisteredUser(created);
            }
        };
    }

    @Override
    public AuthStep<SessionData, Void> updateField(ActivationCode type, String value) {
        // Without passwordSetup, only the account registered in this session may change; every
        // ActivationCode other than TELEPHONE sets the e-mail.
        return ownAccountStep(false, user -> {
            if (type == ActivationCode.TELEPHONE) {
                user.localAccount().setTelephone(value);
            } else {
                user.localAccount().setEmail(value);
            }
            userManager.userManager().updateUser(user);
        });
    }

    @Override
    public AuthStep<SessionData, Void> changePassword(String password) {
        // With passwordSetup, an inactive account that cannot yet sign in with a password may also
        // get one.
        return ownAccountStep(true, user -> setPassword(user, password));
    }

    /**
     * Step that changes the account this process registered; with {@code passwordSetup} also an
     * inactive account without a password, which the activation sends to set one.
     */
    private AuthStep<SessionData, Void> ownAccountStep(boolean passwordSetup, Consumer<IUser> change) {
        return new AuthStep<>() {
            @Override
            public Void result(@Nullable UserKey userKey) {
                // All the work is in apply, because it needs the session data (user key and
                // registered flag) that result does not get.
                return null;
            }

            @Override
            public SessionData apply(Void none, SessionData data) {
                // Throws when the session has no user key or the user has no local account.
                IUser user = findUser(data.getUserKey());
                var account = user.localAccount();
                // Example: in a session that registered no one, an inactive account without a
                // password gives activating true for changePassword and is allowed; the same
                // account is refused by updateField.
                boolean activating = passwordSetup && !account.isActive()
                        && !account.passwordAuthentication().canAuthenticate();
                if (!data.isUserRegistered() && !activating) {
                    throw new RegistrationException("Only the account registered in this session can be changed");
                }
                // The change runs only after the check and stores the user itself through
                // updateUser.
                change.accept(user);
                // The session data come back unchanged.
                return data;
            }
        };
    }

    @Override
    public AuthEvent createPasswordChange(String password) {
        // The password change and the restore events differ only in the last flag; both call
        // setPassword with the event's user key.
        return new PasswordChangeEvent(password, this::setPassword, false);
    }

    @Override
    public AuthEvent createPasswordRestore(String password) {
        return new PasswordChangeEvent(password, this::setPassword, true);
    }

    private void setPassword(@Nullable UserKey userKey, String password) {
        setPassword(findUser(userKey), password);
    }

    private void setPassword(IUser user, String password) {
        // Checked before change, so a null or empty password never reaches the account.
        requirePassword(password);
        user.localAccount().passwordAuthentication().change(password);
        userManager.userManager().updateUser(user);
    }

    private static void requirePassword(@Nullable String password) {
        if (password == null || password.isEmpty()) {
            throw new RegistrationException("Пароль должен быть задан");
        }
    }

    private IUserList findSelfRegistrationList(UUID userListId) {
        // An unknown list id and a list with self-registration disabled give the same exception.
        return userManager.userListLocator().findById(userListId)
                .filter(list -> list.capabilities().selfRegistration().isEnabled())
                .orElseThrow(() -> new RegistrationException(
                        "User list " + userListId + " does not allow self-registration"));
    }

    private IUser findUser(@Nullable UserKey userKey) {
        // A null key means the process has no user yet, as AuthStep allows.
        if (userKey == null) {
            throw new RegistrationException("The process has no user being registered");
        }
        // A user without a local account is treated like a user that does not exist.
        return userManager.userLocator().findById(userKey.getUserId(), userKey.getUserListId())
                .filter(user -> user.localAccount() != null)
                .orElseThrow(() -> new RegistrationException("User " + userKey + " has no local account"));
    }
}
