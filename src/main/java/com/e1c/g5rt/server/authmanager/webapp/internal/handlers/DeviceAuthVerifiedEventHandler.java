/*
 * Ends a device sign-in once the device's answer has been verified. The follow-up event comes from
 * the session's auth data, not from the incoming event. It is applied to the session and then
 * dispatched to the bus, which produces the HTTP response.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthVerifiedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The device proved its user (already applied to the session): the sign-in ends with the event
 * that gives the client its code.
 */
@Component("AuthManager.DeviceAuthVerifiedEventHandler")
public final class DeviceAuthVerifiedEventHandler implements DomainEventHandler {

    /**
     * Routes the follow-up event to its handler; the response returned here comes from that
     * handler.
     */
    private final DomainEventBus responder;

    @Autowired
    public DeviceAuthVerifiedEventHandler(DomainEventBus responder) {
        this.responder = responder;
    }

    public HttpResponseBase resolveAuthVerified(AuthManagerSessionContext context, DeviceAuthVerifiedEvent event) {
        AuthEvent authEvent = context.getAuthData().pinVerifyCompleted();
        // Applying before dispatching means the handler that receives the event already sees a
        // session that includes this step.
        context.applyEvent(authEvent);
        return responder.dispatch(context, authEvent);
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        // The cast holds only for DeviceAuthVerifiedEvent; any other event type throws
        // ClassCastException.
        return resolveAuthVerified(context, (DeviceAuthVerifiedEvent) event);
    }
}
