/*
 * Answers a PIN-registration-confirm request with a fixed redirect to the PIN confirmation page.
 * Neither the session context nor the event's contents are read, and nothing in the session
 * changes.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.device.PinRegistrationConfirmRequestedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import org.springframework.stereotype.Component;

@Component("AuthManager.DevicePinRegistrationConfirmRequestedEventHandler")
public final class DevicePinRegistrationConfirmEventHandler implements DomainEventHandler {

    public HttpResponseBase resolvePinRegistrationConfirm(AuthManagerSessionContext context,
                                                          PinRegistrationConfirmRequestedEvent event) {
        // The path is fixed with no query parameters, so every confirm request lands on the same
        // page whatever the event carries.
        return new RedirectResponse("/device/pin/confirmation");
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        // Entry point called through the DomainEventHandler interface; the cast fails with
        // ClassCastException for any other event type.
        return resolvePinRegistrationConfirm(context, (PinRegistrationConfirmRequestedEvent) event);
    }
}
