/*
 * Turns a failed device verification into the next step of the auth flow. The session's auth data
 * builds the follow-up event, the session context applies it, and the event bus turns that same
 * event into the HTTP response.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthVerificationFailedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Event handler for failed verification.
 *
 * @see DeviceAuthVerificationFailedEvent
 */
@Component("AuthManager.DeviceAuthVerificationFailedEventHandler")
public final class DeviceAuthVerificationFailedEventHandler implements DomainEventHandler {

    private final DomainEventBus redirectResolver;

    @Autowired
    public DeviceAuthVerificationFailedEventHandler(
            DomainEventBus redirectResolver) {
        this.redirectResolver = redirectResolver;
    }

    /**
     * The incoming event's fields are never read; the session auth data alone builds the follow-up
     * event. That event is applied to the context before the bus dispatches it, so the bus
     * receives a context that already holds it.
     */
    public HttpResponseBase handleVerificationFailed(
            AuthManagerSessionContext context,
            DeviceAuthVerificationFailedEvent failedEvent) {
        AuthEvent authEvent = context.getAuthData().deviceVerificationFailed();
        context.applyEvent(authEvent);
        return redirectResolver.dispatch(context, authEvent);
    }

    /**
     * Entry point used by the bus; the cast throws ClassCastException if an event of another type
     * is routed here.
     */
    @Override
    public HttpResponseBase handle(
            AuthManagerSessionContext context,
            AuthEvent event) {
        return handleVerificationFailed(context, (DeviceAuthVerificationFailedEvent) event);
    }
}
