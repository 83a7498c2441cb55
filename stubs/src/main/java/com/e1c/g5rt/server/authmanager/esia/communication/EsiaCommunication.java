package com.e1c.g5rt.server.authmanager.esia.communication;

import com.e1c.g5rt.server.authmanager.esia.system.EsiaSystemException;
import com.e1c.g5rt.usermanager.api.IEsiaAccountServiceCapabilities;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserList;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Stand-in for the ESIA OAuth client: sends the browser to the service's authorization URL (the ESIA
 * stand-in page) and exchanges the code that page issued for the user with that ESIA account, creating the
 * user in the list when there is none.
 */
@Component("AuthManager.EsiaCommunication")
public final class EsiaCommunication {

    private static final Logger LOG = LoggerFactory.getLogger(EsiaCommunication.class);

    private final EsiaCodes codes;
    private final IUserManagerFacade userManager;

    public EsiaCommunication(EsiaCodes codes, IUserManagerFacade userManager) {
        this.codes = codes;
        this.userManager = userManager;
    }

    /**
     * The authorization URL with response_type, client_id, redirect_uri, scope (space-separated) and the
     * state that the callback must bring back.
     */
    public String buildAuthorizationUri(List<String> scopes, IEsiaAccountServiceCapabilities capabilities,
            UUID userListId, String redirectUrl, String state) {
        return UriComponentsBuilder.fromUriString(capabilities.authorizationUrl())
                .queryParam("response_type", "code")
                .queryParam("client_id", "{clientId}")
                .queryParam("redirect_uri", "{redirectUri}")
                .queryParam("scope", "{scope}")
                .queryParam("state", "{state}")
                .build(Map.of("clientId", capabilities.clientId(), "redirectUri", redirectUrl,
                        "scope", String.join(" ", scopes), "state", state))
                .toASCIIString();
    }

    /**
     * The user whose ESIA account the code was issued for; empty for an unknown or used code.
     *
     * @throws EsiaCommunicationException when the code was issued to another client or redirect URI
     * @throws EsiaSystemException        when the code was issued for other scopes
     */
    public Optional<IUser> exchangeCode(List<String> scopes, IEsiaAccountServiceCapabilities capabilities,
            IUserList userList, String redirectUrl, String code) {
        Optional<EsiaCodes.Grant> found = codes.take(code);
        if (found.isEmpty()) {
            LOG.info("Unknown ESIA authorization code");
            return Optional.empty();
        }
        EsiaCodes.Grant grant = found.get();
        if (!grant.clientId().equals(capabilities.clientId()) || !grant.redirectUri().equals(redirectUrl)) {
            throw new EsiaCommunicationException("The ESIA code was issued to another client or redirect URI");
        }
        if (!grant.scope().equals(String.join(" ", scopes))) {
            throw new EsiaSystemException("The ESIA code was issued for scopes '" + grant.scope() + "'");
        }
        var accountService = capabilities.accountServiceType();
        Optional<IUser> user = userManager.userLocator()
                .findByAccount(grant.user(), accountService, List.of(userList.id()));
        if (user.isPresent()) {
            return user;
        }
        IUser created = userManager.userManager().createUser(userList.id(), grant.user());
        created.setAccount(accountService, grant.user(), Map.of());
        userManager.userManager().updateUser(created);
        LOG.info("Created user {} for ESIA account {}", created.id(), grant.user());
        return Optional.of(created);
    }
}
