/*
 * Answers a PIN-registration-started event with a fixed redirect to the PIN generation page. The
 * session and the event's fields are left untouched, so the target page gets no state from this
 * handler.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.device.PinRegistrationStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import org.springframework.stereotype.Component;

@Component("AuthManager.DevicePinRegistrationStartedEventHandler")
public final class DevicePinRegistrationStartedEventHandler implements DomainEventHandler {

    public HttpResponseBase resolvePinRegistrationStarted(AuthManagerSessionContext context,
                                                          PinRegistrationStartedEvent event) {
        // No query parameters are added, so the same path is returned for every user and device.
        return new RedirectResponse("/device/pin/generation");
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        // The cast fails with ClassCastException if an event of another type is routed here.
        return resolvePinRegistrationStarted(context, (PinRegistrationStartedEvent) event);
    }
}
