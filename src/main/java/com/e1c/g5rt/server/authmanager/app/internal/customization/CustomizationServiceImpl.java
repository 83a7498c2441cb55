/*
 * Validates a configuration and stores it under a fresh token once the returned Mono is
 * subscribed; resolveAppToken reads it back. The user lists of every accepted configuration are
 * added to a growing set, which the confirmation service reads through knownUserListIds. Nothing
 * here removes tokens or list ids.
 */
package com.e1c.g5rt.server.authmanager.app.internal.customization;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.server.authmanager.app.api.customization.CustomizationService;
import com.e1c.g5rt.server.authmanager.domain.auth.InvalidAuthRequestException;
import com.e1c.g5rt.server.authmanager.domain.configuration.AuthConfiguration;
import com.e1c.g5rt.usermanager.api.IUserManagerUserListLocator;
import com.e1c.g5rt.usermanager.api.UserListNotFoundException;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Keeps checked sign-in configurations in memory under random URL-safe app tokens.
 */
@Service("AuthManager.CustomizationService")
public final class CustomizationServiceImpl implements CustomizationService {

    private final SecureRandom random = new SecureRandom();
    private final Map<String, AuthConfiguration> configurations = new ConcurrentHashMap<>();
    private final Set<UUID> knownUserListIds = ConcurrentHashMap.newKeySet();
    private final IUserManagerUserListLocator userLists;

    public CustomizationServiceImpl(IUserManagerUserListLocator userLists) {
        this.userLists = userLists;
    }

    @Override
    public Mono<String> initAuthentication(AuthConfiguration configuration) {
        // fromCallable defers the work until subscription and turns thrown exceptions into error
        // signals; a Mono that is never subscribed stores nothing.
        return Mono.fromCallable(() -> {
            var listIds = configuration.userListIds();
            if (listIds == null || listIds.isEmpty() || !listIds.contains(configuration.defaultUserListId())) {
                throw new InvalidAuthRequestException("The default user list " + configuration.defaultUserListId()
                        + " must be one of the user lists " + listIds);
            }
            // Every list is checked before anything is stored, so a rejected configuration leaves
            // no token and adds no ids.
            for (UUID id : listIds) {
                if (userLists.findById(id).isEmpty()) {
                    throw new UserListNotFoundException("User list " + id + " is not found");
                }
            }
            // 32 bytes encode to 43 URL-safe characters (256 bits / 6, rounded up), with the
            // trailing padding dropped.
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            configurations.put(token, configuration);
            knownUserListIds.addAll(listIds);
            return token;
        });
    }

    @Override
    public Mono<AuthConfiguration> resolveAppToken(@Nullable String appToken) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key; an unknown
        // token also yields an empty Mono.
        return appToken == null ? Mono.empty() : Mono.justOrEmpty(configurations.get(appToken));
    }

    /**
     * The user lists named by any configuration registered so far.
     */
    public Set<UUID> knownUserListIds() {
        // Returns an immutable copy, so callers iterate a snapshot that later registrations do not
        // change.
        return Set.copyOf(knownUserListIds);
    }
}
