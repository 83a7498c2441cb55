package com.e1c.g5rt.server.authmanager.cas;

import com.e1c.g5rt.server.webflux.support.failures.exceptions.ServiceNotFoundException;
import com.e1c.g5rt.usermanager.api.ICasAccountServiceCapabilities;
import com.e1c.g5rt.usermanager.api.IUserManagerUserListLocator;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Makes the CAS client of a CAS account service enabled in a user list.
 */
@Component("AuthManager.CasProviderFactory")
public final class CasProviderFactory {

    private final IUserManagerUserListLocator userLists;

    public CasProviderFactory(IUserManagerUserListLocator userLists) {
        this.userLists = userLists;
    }

    /**
     * The client of the list's enabled CAS service with this id.
     *
     * @throws ServiceNotFoundException when the list has no such service
     */
    public CasProvider getProvider(UUID userListId, String serviceId) {
        return userLists.findById(userListId).stream()
                .flatMap(list -> list.accountServiceCapabilities().stream())
                .filter(ICasAccountServiceCapabilities.class::isInstance)
                .map(ICasAccountServiceCapabilities.class::cast)
                .filter(cas -> cas.isEnabled() && serviceId.equals(cas.accountServiceType().serviceId()))
                .findFirst()
                .map(cas -> new CasProvider(cas.serverUrl(), serviceId))
                .orElseThrow(() -> new ServiceNotFoundException(
                        () -> "CAS service " + serviceId + " is not enabled in user list " + userListId));
    }
}
