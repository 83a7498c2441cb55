/*
 * Continues authentication after a device event. The session's auth data builds a continuation
 * fact from the injected AuthenticationMethod. The fact is applied to the session and then
 * dispatched through the event bus, whose handler for it returns the response. The constructor is
 * package-private and is used by Spring's constructor injection.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.auth.AuthenticationMethod;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Continues authentication after a device event using the injected AuthenticationMethod. The
 * event's own contents are not read.
 */
@Component("AuthManager.SuccessAuthContinueEvent")
public final class SuccessAuthContinueEventHandler
        implements DomainEventHandler {
    private final DomainEventBus resultDispatcher;
    /**
     * Every call passes this same injected instance, so continuation uses the same method for
     * every session.
     */
    private final AuthenticationMethod authSuccessFactory;

    @Autowired
    SuccessAuthContinueEventHandler(final DomainEventBus resultDispatcher,
                                    final AuthenticationMethod authSuccessFactory) {
        this.resultDispatcher = resultDispatcher;
        this.authSuccessFactory = authSuccessFactory;
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        // The cast assumes only DeviceAuthEvent is routed here; any other AuthEvent subtype raises
        // ClassCastException.
        return handleAuthContinue(context, (DeviceAuthEvent) event);
    }

    public HttpResponseBase handleAuthContinue(AuthManagerSessionContext context,
                                               DeviceAuthEvent event) {
        // The fact is applied before dispatch, so the handler that receives it reads a session
        // already in the continued state.
        final AuthEvent fact = context.getAuthData().continueAuthentication(authSuccessFactory);
        context.applyEvent(fact);
        return resultDispatcher.dispatch(context, fact);
    }
}
