/*
 * Continues the flow once a device has been registered for a user account. The session's auth data
 * derives the follow-up event, the session applies it, and the bus dispatches it to produce the
 * HTTP response. The incoming event is used only to route the call here.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.account.DeviceRegisteredForAccountEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AuthManager.DeviceRegisteredForUserAccountEventHandler")
public final class DeviceRegisteredForUserAccountEventHandler implements DomainEventHandler {

    private final DomainEventBus viewResolver;

    @Autowired
    public DeviceRegisteredForUserAccountEventHandler(DomainEventBus viewResolver) {
        this.viewResolver = viewResolver;
    }

    public HttpResponseBase resolveRegisteredForUserAccount(AuthManagerSessionContext context,
                                                            DeviceRegisteredForAccountEvent event) {
        // None of the event's fields are read; the next event depends only on the session's
        // current auth data.
        AuthEvent authEvent = context.getAuthData().deviceRegisteredForAccount();
        // Applying first means the handler reached through dispatch sees a session that already
        // records the registration.
        context.applyEvent(authEvent);
        return viewResolver.dispatch(context, authEvent);
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        // The cast throws ClassCastException for any event that is not a
        // DeviceRegisteredForAccountEvent.
        return resolveRegisteredForUserAccount(context, (DeviceRegisteredForAccountEvent) event);
    }
}
