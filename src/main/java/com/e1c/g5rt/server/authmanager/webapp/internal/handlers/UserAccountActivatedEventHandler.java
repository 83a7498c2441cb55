/*
 * Activates an account after an AccountCreatedEvent. The session's auth data builds an activation
 * fact from the injected AuthenticationMethod. The fact is applied to the session and then
 * dispatched through the event bus, whose handler produces the response.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.account.AccountCreatedEvent;
import com.e1c.g5rt.server.authmanager.domain.auth.AuthenticationMethod;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reacts to an AccountCreatedEvent by activating the account through the process with the injected
 * AuthenticationMethod. The event's fields are not read.
 */
@Component("AuthManager.UserAccountActivatedEventHandler")
public final class UserAccountActivatedEventHandler
        implements DomainEventHandler {
    private final DomainEventBus resultDispatcher;
    /**
     * The same injected instance is used for every activation, whichever session the event belongs
     * to.
     */
    private final AuthenticationMethod authSuccessFactory;

    @Autowired
    public UserAccountActivatedEventHandler(final DomainEventBus resultDispatcher,
                                            final AuthenticationMethod authSuccessFactory) {
        this.resultDispatcher = resultDispatcher;
        this.authSuccessFactory = authSuccessFactory;
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        // The cast assumes only AccountCreatedEvent is routed here; any other AuthEvent subtype
        // raises ClassCastException.
        return handleAccountActivated(context, (AccountCreatedEvent) event);
    }

    public HttpResponseBase handleAccountActivated(AuthManagerSessionContext context,
                                                   AccountCreatedEvent event) {
        // Applying the fact before dispatching it means the next handler sees the session with the
        // account already activated.
        final AuthEvent fact = context.getAuthData().activateAccount(authSuccessFactory);
        context.applyEvent(fact);
        return resultDispatcher.dispatch(context, fact);
    }
}
