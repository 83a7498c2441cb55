package com.e1c.g5rt.server.authmanager.domain.secondfactor;

import com.e1c.g5rt.appengine.core.variant.shared.identity.IIdentity;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest2;
import com.e1c.g5rt.server.authmanager.domain.AuthStep;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.auth.AuthMethod;
import com.e1c.g5rt.server.authmanager.domain.session.SessionAuthEntry;
import com.e1c.g5rt.server.authmanager.domain.session.SessionData;

/**
 * Step that records in the process data a passed first factor: the method (a
 * {@link SessionAuthEntry} name) and the request naming the user. The second factor is then still
 * to pass.
 */
public final class SecondFactorRequired implements AuthStep<SessionData, Void> {

    private final String method;
    private final OidcAuthRequest2 request;

    public SecondFactorRequired(String method, OidcAuthRequest2 request) {
        this.method = method;
        this.request = request;
    }

    @Override
    public Void result(UserKey userKey) {
        return null;
    }

    /**
     * CAS and Active Directory accounts name their service by the identity's accounts service;
     * local and ESIA accounts by "".
     */
    @Override
    public SessionData apply(Void result, SessionData data) {
        IIdentity identity = request.identity();
        boolean external = SessionAuthEntry.CAS_AUTHENTICATION.equals(method)
                || SessionAuthEntry.NEGOTIATE.equals(method);
        String serviceId = external && identity != null && identity.accountsService() != null
                ? identity.accountsService() : "";
        return data.withFirstFactor(request, new AuthMethod(method, serviceId));
    }
}
