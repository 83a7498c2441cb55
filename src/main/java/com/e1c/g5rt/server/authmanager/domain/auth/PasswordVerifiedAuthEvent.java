package com.e1c.g5rt.server.authmanager.domain.auth;

import com.e1c.g5rt.appengine.core.variant.shared.identity.Identity;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequestBuilder;
import com.e1c.g5rt.server.authmanager.domain.AuthStep;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.session.SessionAuthEntry;
import com.e1c.g5rt.server.authmanager.domain.session.SessionData;

/**
 * Step that records in the process data that the process's user passed the password: the request
 * for that user and the local first factor.
 */
public final class PasswordVerifiedAuthEvent implements AuthStep<SessionData, UserKey> {

    @Override
    public UserKey result(UserKey userKey) {
        if (userKey == null) {
            throw new InvalidAuthRequestException("The auth process has no user");
        }
        return userKey;
    }

    @Override
    public SessionData apply(UserKey user, SessionData data) {
        // the process data know the user by key only, so the identity is named by the user id
        var request = OidcAuthRequestBuilder.forIdentity(new Identity(user.getUserId().toString(), "local"))
                .userId(user.getUserId())
                .userListId(user.getUserListId())
                .build();
        return data.withFirstFactor(request, new AuthMethod(SessionAuthEntry.LOCAL_ACCOUNT, ""));
    }
}
