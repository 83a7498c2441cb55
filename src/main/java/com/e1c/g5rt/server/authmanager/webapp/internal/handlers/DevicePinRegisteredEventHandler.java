/*
 * Turns a device-PIN-created event into the next step of the sign-in flow. The follow-up event
 * comes from the session's auth data, is applied to the session, and is then dispatched through
 * the shared domain event bus. The bus's result becomes the HTTP response.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.device.DevicePinCreatedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AuthManager.DevicePinRegisteredEventHandler")
public final class DevicePinRegisteredEventHandler implements DomainEventHandler {

    private final DomainEventBus viewResolver;

    @Autowired
    public DevicePinRegisteredEventHandler(DomainEventBus viewResolver) {
        this.viewResolver = viewResolver;
    }

    public HttpResponseBase resolvePinRegistered(AuthManagerSessionContext context,
                                                 DevicePinCreatedEvent event) {
        // The incoming event's fields are never read; only its type routes the call here. The
        // follow-up event comes from the session's current auth data.
        AuthEvent authEvent = context.getAuthData().pinCreated();
        // The session is updated before dispatch, so the handler that receives authEvent sees the
        // state it describes.
        context.applyEvent(authEvent);
        return viewResolver.dispatch(context, authEvent);
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        // The cast throws ClassCastException if the bus routes any other event type to this
        // handler.
        return resolvePinRegistered(context, (DevicePinCreatedEvent) event);
    }
}
