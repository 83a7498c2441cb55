package com.e1c.g5rt.appengine.core.variant.shared.identity;

import com.e1c.annotations.Nullable;

/**
 * Stand-in for the platform's identity model: who a user is according to an account service.
 */
public interface IIdentity {

    /** @return the user's name in the account service */
    String name();

    /** @return the account service that vouches for the name, or null for none */
    @Nullable
    String accountsService();
}
