package com.e1c.g5rt.appengine.core.variant.shared.identity;

import java.io.Serializable;

/**
 * Stand-in for the platform's identity model: a name issued by an account service.
 *
 * @param name   the user's name in the account service
 * @param issuer the account service
 */
public record Identity(String name, String issuer) implements IIdentity, Serializable {

    @Override
    public String accountsService() {
        return issuer;
    }
}
