/*
 * Moves on to another authentication method when device registration is skipped, including when
 * the verify-started handler runs out of PIN attempts. The choice is made by the session's auth
 * data. The resulting event is applied to the session and dispatched through the bus, whose result
 * is the HTTP response.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.auth.AuthenticationMethod;
import com.e1c.g5rt.server.authmanager.domain.device.RegistrationSkippedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AuthManager.DeviceRegistrationSkipEventHandler")
public final class DeviceRegistrationSkipEventHandler implements DomainEventHandler {

    /**
     * Passed unchanged to the auth data on every call; this handler does not interpret it.
     */
    private final AuthenticationMethod authStateFactory;
    private final DomainEventBus viewResolver;

    @Autowired
    public DeviceRegistrationSkipEventHandler(AuthenticationMethod authStateFactory,
                                              DomainEventBus viewResolver) {
        this.authStateFactory = authStateFactory;
        this.viewResolver = viewResolver;
    }

    /**
     * Selects the next authentication method from the session's auth data, using the injected
     * AuthenticationMethod.
     */
    public HttpResponseBase resolveRegistrationSkip(AuthManagerSessionContext context,
                                                    RegistrationSkippedEvent event) {
        // The skipped event's fields are not read; the choice depends only on the session's auth
        // data and the injected value.
        AuthEvent authEvent = context.getAuthData().selectAuthMethod(authStateFactory);
        // The session is updated before dispatch so the handler for the selected method starts
        // from the new state.
        context.applyEvent(authEvent);
        return viewResolver.dispatch(context, authEvent);
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        // The cast throws ClassCastException for any event that is not a RegistrationSkippedEvent.
        return resolveRegistrationSkip(context, (RegistrationSkippedEvent) event);
    }
}
