package com.e1c.g5rt.server.authmanager.domain.login;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The typed login names no user of the allowed user lists.
 */
public record IdentityNotFoundByLoginEvent(LoginEventFactory loginEvent) implements AuthEvent {

    /**
     * The typed login text.
     */
    public String login() {
        return loginEvent.toString();
    }
}
