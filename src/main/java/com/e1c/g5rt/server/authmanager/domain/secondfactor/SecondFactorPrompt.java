package com.e1c.g5rt.server.authmanager.domain.secondfactor;

import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest2;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The first factor is passed; the second factor is to be asked for if needed. {@code request}
 * names the user when known to the sender, else null.
 */
public record SecondFactorPrompt(OidcAuthRequest2 request) implements AuthEvent {

    public SecondFactorPrompt() {
        this(null);
    }
}
