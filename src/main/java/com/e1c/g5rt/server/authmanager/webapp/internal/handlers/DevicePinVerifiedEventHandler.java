/*
 * Records a successful device PIN check in the session and continues the flow. The user key from
 * the event goes to the session's auth data, which returns the follow-up event. That event is
 * applied to the session and then dispatched through the bus, whose result is the HTTP response.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.device.DevicePinVerifiedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AuthManager.DevicePinVerifiedEventHandler")
public final class DevicePinVerifiedEventHandler implements DomainEventHandler {

    private final DomainEventBus viewResolver;

    @Autowired
    public DevicePinVerifiedEventHandler(DomainEventBus viewResolver) {
        this.viewResolver = viewResolver;
    }

    public HttpResponseBase resolvePinVerified(AuthManagerSessionContext context,
                                               DevicePinVerifiedEvent event) {
        // Only the event's user key is used; it tells the auth data which user the PIN was
        // verified for.
        AuthEvent authEvent = context.getAuthData().pinVerified(event.getUserKey());
        // The session is updated before dispatch, so the next handler works on state that already
        // includes the verified PIN.
        context.applyEvent(authEvent);
        return viewResolver.dispatch(context, authEvent);
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        // The cast throws ClassCastException for any event that is not a DevicePinVerifiedEvent.
        return resolvePinVerified(context, (DevicePinVerifiedEvent) event);
    }
}
