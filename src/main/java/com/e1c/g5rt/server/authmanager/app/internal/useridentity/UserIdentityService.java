package com.e1c.g5rt.server.authmanager.app.internal.useridentity;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.usermanager.api.IAccountServiceType;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Links users to their accounts in external sign-in services (CAS, Active Directory) and creates
 * users for new external accounts.
 */
@Component("AuthManager.UserIdentityService")
public final class UserIdentityService {

    private final IUserManagerFacade userManager;

    public UserIdentityService(IUserManagerFacade userManager) {
        this.userManager = userManager;
    }

    /**
     * Stores the account's attributes on the user that has an account of this service.
     */
    public void updateUserAttributes(IAccountServiceType type, IUser user, Map<String, String> attributes) {
        user.accountId(type).ifPresent(accountId -> {
            user.setAccount(type, accountId, attributes);
            userManager.userManager().updateUser(user);
        });
    }

    /**
     * Links the found user's account again, with the given attributes (none when null).
     */
    public void linkAccount(IAccountServiceType type, IUser user, @Nullable Map<String, String> attributes) {
        updateUserAttributes(type, user, attributes == null ? Map.of() : attributes);
    }

    /**
     * Creates a user with this account in the list; empty when the list does not enable the
     * service.
     */
    public Optional<IUser> registerUser(IAccountServiceType type, UUID userListId, String accountId, String name,
            @Nullable Map<String, String> attributes) {
        boolean enabled = userManager.userListLocator().findById(userListId)
                .map(list -> list.accountServiceCapabilities().stream().anyMatch(c -> c.isEnabled()
                        && c.accountServiceType().serviceType() == type.serviceType()
                        && (type.serviceId() == null
                                || Objects.equals(c.accountServiceType().serviceId(), type.serviceId()))))
                .orElse(false);
        if (!enabled) {
            return Optional.empty();
        }
        IUser user = userManager.userManager().createUser(userListId, name);
        user.setAccount(type, accountId, attributes == null ? Map.of() : attributes);
        userManager.userManager().updateUser(user);
        return Optional.of(user);
    }

    /**
     * Creates the user in the first of the lists that enables the service.
     */
    public Optional<IUser> createUser(IAccountServiceType type, List<UUID> userListIds, String accountId, String name,
            @Nullable Map<String, String> attributes) {
        for (UUID userListId : userListIds) {
            Optional<IUser> user = registerUser(type, userListId, accountId, name, attributes);
            if (user.isPresent()) {
                return user;
            }
        }
        return Optional.empty();
    }
}
