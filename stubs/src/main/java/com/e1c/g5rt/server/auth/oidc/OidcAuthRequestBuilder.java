package com.e1c.g5rt.server.auth.oidc;

import com.e1c.g5rt.appengine.core.variant.shared.identity.IIdentity;

import java.util.UUID;

/**
 * Stand-in for the platform's OIDC library: builds the user part of an {@link OidcAuthRequest2} for an
 * identity an account service vouched for.
 */
public final class OidcAuthRequestBuilder {

    private final IIdentity identity;
    private UUID userId;
    private UUID userListId;
    private String userName;

    private OidcAuthRequestBuilder(IIdentity identity) {
        this.identity = identity;
        this.userName = identity.name();
    }

    public static OidcAuthRequestBuilder forIdentity(IIdentity identity) {
        return new OidcAuthRequestBuilder(identity);
    }

    public OidcAuthRequestBuilder userId(UUID userId) {
        this.userId = userId;
        return this;
    }

    public OidcAuthRequestBuilder userListId(UUID userListId) {
        this.userListId = userListId;
        return this;
    }

    /** Sets the name and the display name (both default to the identity's name). */
    public OidcAuthRequestBuilder userName(String userName) {
        this.userName = userName;
        return this;
    }

    /** The user part alone: no client request and no application id. */
    public OidcAuthRequest2 build() {
        return new OidcAuthRequest2(null, null, userId, userListId, userName, userName, identity, false);
    }
}
