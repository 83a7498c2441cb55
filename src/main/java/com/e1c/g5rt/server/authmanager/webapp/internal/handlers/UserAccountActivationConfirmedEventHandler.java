/*
 * Records activation confirmation in the session. The confirmed user's list id becomes the only
 * entry of the list passed to the session auth data. The resulting event is applied to the context
 * and then dispatched through the bus, which produces the response.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.activation.ActivationConfirmedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Event handler for activation confirmation.
 *
 * @see ActivationConfirmedEvent
 */
@Component("AuthManager.UserAccountActivationConfirmedEventHandler")
public class UserAccountActivationConfirmedEventHandler implements DomainEventHandler {

    private final DomainEventBus redirectResolver;

    @Autowired
    public UserAccountActivationConfirmedEventHandler(
            DomainEventBus redirectResolver) {
        this.redirectResolver = redirectResolver;
    }

    public HttpResponseBase handleConfirmed(
            AuthManagerSessionContext context,
            ActivationConfirmedEvent confirmationEvent) {

        // List.of builds a one-element immutable list and throws NullPointerException if the user
        // list id is null.
        AuthEvent authEvent = context.getAuthData().confirmActivation(
                List.of(confirmationEvent.userKey().getUserListId()));
        context.applyEvent(authEvent);
        return redirectResolver.dispatch(context, authEvent);
    }

    @Override
    public HttpResponseBase handle(
            AuthManagerSessionContext context,
            AuthEvent event) {
        // Cast fails with ClassCastException for other event types.
        return handleConfirmed(context, (ActivationConfirmedEvent) event);
    }
}
