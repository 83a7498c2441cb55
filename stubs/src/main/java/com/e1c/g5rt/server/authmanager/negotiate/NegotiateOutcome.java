package com.e1c.g5rt.server.authmanager.negotiate;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.variant.shared.identity.IIdentity;

/**
 * Stand-in for the Active Directory (Negotiate) sign-in: the outcome of one Negotiate token, either an
 * accepted identity or a challenge to continue with.
 *
 * @param identity  the accepted identity, null while negotiation continues
 * @param challenge Base64 text for {@code WWW-Authenticate: Negotiate <challenge>}, null once accepted
 */
public record NegotiateOutcome(@Nullable IIdentity identity, @Nullable String challenge) {

    public static NegotiateOutcome accepted(IIdentity identity) {
        return new NegotiateOutcome(identity, null);
    }

    public static NegotiateOutcome continueWith(String challenge) {
        return new NegotiateOutcome(null, challenge);
    }

    public boolean isAccepted() {
        return identity != null;
    }
}
