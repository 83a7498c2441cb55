/*
 * Answers the need to confirm an existing PIN with a plain redirect to the PIN confirmation page.
 * Neither the session nor the event's fields shape the response.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.device.DevicePinConfirmationRequiredEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.UrlPaths;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import org.springframework.stereotype.Component;

/**
 * Registering a PIN key for an account that already has a PIN code: sends the user to the page
 * that asks for the existing PIN.
 */
@Component("AuthManager.DevicePinConfirmationRequiredEventHandler")
public final class DevicePinConfirmationRequiredEventHandler implements DomainEventHandler {

    public HttpResponseBase resolvePinConfirmationRequired(AuthManagerSessionContext context,
                                                           DevicePinConfirmationRequiredEvent event) {
        // No login is added here, unlike the sign-in-by-PIN redirect to this same path, so the
        // page gets only the bare path.
        return new RedirectResponse(UrlPaths.DEVICE_PIN_CONFIRMATION);
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        // The cast accepts only DevicePinConfirmationRequiredEvent; any other event throws
        // ClassCastException.
        return resolvePinConfirmationRequired(context, (DevicePinConfirmationRequiredEvent) event);
    }
}
