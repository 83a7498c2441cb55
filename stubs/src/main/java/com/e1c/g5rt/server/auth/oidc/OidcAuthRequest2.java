package com.e1c.g5rt.server.auth.oidc;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.variant.shared.identity.IIdentity;

import java.io.Serializable;
import java.net.URI;
import java.util.UUID;

/**
 * Stand-in for the platform's OIDC library: the OIDC request a session serves, together with the user
 * once known. Immutable.
 *
 * @param request          the client's authorization request, null for a user part made by
 *                         {@link OidcAuthRequestBuilder}
 * @param applicationId    the session's default user list
 * @param userId           the signed-in user
 * @param userListId       the signed-in user's list
 * @param name             the user's name
 * @param displayName      the user's display name
 * @param identity         who vouched for the user
 * @param skipSecondFactor whether the second factor is skipped for this sign-in
 */
public record OidcAuthRequest2(@Nullable OidcAuthRequest request, @Nullable UUID applicationId,
        @Nullable UUID userId, @Nullable UUID userListId, @Nullable String name, @Nullable String displayName,
        @Nullable IIdentity identity, boolean skipSecondFactor) implements Serializable {

    public static OidcAuthRequest2 of(OidcAuthRequest request, UUID applicationId) {
        return new OidcAuthRequest2(request, applicationId, null, null, null, null, null, false);
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getDisplayName() {
        return displayName;
    }

    public boolean isForceLogin() {
        return request != null && request.isForceLogin();
    }

    public boolean skipsSecondFactor() {
        return skipSecondFactor;
    }

    /** The URI that starts this authorization again. */
    public URI getRestartUri() {
        return request.requestUri();
    }

    /** The request part of this with the user part of {@code claims}. */
    public OidcAuthRequest2 withUser(OidcAuthRequest2 claims) {
        return new OidcAuthRequest2(request, applicationId, claims.userId, claims.userListId, claims.name,
                claims.displayName, claims.identity, skipSecondFactor);
    }
}
