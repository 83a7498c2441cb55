/*
 * Answers a request to confirm sign-in by PIN with a redirect to the PIN confirmation page, naming
 * the event's login in the query string.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.device.DevicePinAuthConfirmationRequestedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.UrlPaths;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The user chose to sign in by PIN: sends the user to the PIN page for the login; the PIN comes
 * back on {@link UrlPaths#DEVICE_PIN_REPLY}.
 */
@Component("AuthManager.DevicePinAuthConfirmationRequestedEventHandler")
public final class DevicePinAuthConfirmationRequestedEventHandler implements DomainEventHandler {

    public HttpResponseBase resolvePinAuthConfirmationRequested(AuthManagerSessionContext context,
                                                                DevicePinAuthConfirmationRequestedEvent event) {
        // The login goes through a placeholder, so build(...) percent-encodes it: a login such as
        // "a b&c" arrives as one parameter, a%20b%26c. The same path is also the target of the
        // registration PIN confirmation, which adds no login.
        return new RedirectResponse(UriComponentsBuilder.fromPath(UrlPaths.DEVICE_PIN_CONFIRMATION)
            .queryParam("login", "{login}")
            .build(event.login())
            .toASCIIString());
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        // The cast accepts only DevicePinAuthConfirmationRequestedEvent; another type throws
        // ClassCastException.
        return resolvePinAuthConfirmationRequested(context, (DevicePinAuthConfirmationRequestedEvent) event);
    }
}
