/*
 * Moves the flow past a completed PIN verification. The session's auth data derives the next
 * event, which is applied to the session and then dispatched through the bus to produce the HTTP
 * response. The event's own fields are not read.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.device.PinVerifyCompletedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import org.springframework.stereotype.Component;

@Component("AuthManager.DevicePinVerifyCompletedEventHandler")
public final class DevicePinVerifyCompletedEventHandler implements DomainEventHandler {

    private final DomainEventBus viewResolver;

    public DevicePinVerifyCompletedEventHandler(DomainEventBus viewResolver) {
        this.viewResolver = viewResolver;
    }

    public HttpResponseBase resolvePinVerifyCompleted(AuthManagerSessionContext context,
                                                      PinVerifyCompletedEvent event) {
        AuthEvent authEvent = context.getAuthData().pinVerifyCompleted();
        // The session is changed before dispatch, so the next handler sees the completed state.
        context.applyEvent(authEvent);
        return viewResolver.dispatch(context, authEvent);
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        // The cast throws ClassCastException if another event type reaches this handler.
        return resolvePinVerifyCompleted(context, (PinVerifyCompletedEvent) event);
    }
}
