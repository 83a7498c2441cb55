/*
 * Completes a successful authentication. The user key and authentication from the event go to the
 * tracker, any auth record is registered with the authentication service under its own id, and the
 * browser is redirected to the event's redirect URI. No session event is applied and the bus is
 * not called; this handler returns its own response rather than dispatching further.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.app.api.authentication.AuthenticationService;
import com.e1c.g5rt.server.authmanager.app.api.authentication.AuthenticationTracker;
import com.e1c.g5rt.server.authmanager.domain.auth.UserAuthenticatedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Event handler for user authentication.
 *
 * @see com.e1c.g5rt.server.authmanager.domain.auth.UserAuthenticatedEvent
 */
@Component("AuthManager.UserAuthenticatedEventHandler")
public final class UserAuthenticatedEventHandler implements DomainEventHandler {

    private final AuthenticationService authenticationService;
    private final AuthenticationTracker authenticationTracker;

    @Autowired
    public UserAuthenticatedEventHandler(
            AuthenticationService authenticationService,
            AuthenticationTracker authenticationTracker) {
        this.authenticationService = authenticationService;
        this.authenticationTracker = authenticationTracker;
    }

    public HttpResponseBase handleAuthenticated(
            AuthManagerSessionContext context,
            UserAuthenticatedEvent authenticatedEvent) {

        // Tracking runs first and for every event, whether or not an auth record is present.
        authenticationTracker.track(authenticatedEvent.userKey(), authenticatedEvent.authentication());

        var authRecord = authenticatedEvent.authRecord();
        // A null record skips registration only; the redirect is still returned.
        if (authRecord != null) {
            authenticationService.register(authRecord.id(), authRecord);
        }

        // The redirect target comes straight from the event, and the second constructor argument
        // is false here, unlike the one-argument form used elsewhere in these handlers.
        return new RedirectResponse(authenticatedEvent.redirectUri(), false);
    }

    @Override
    public HttpResponseBase handle(
            AuthManagerSessionContext context,
            AuthEvent event) {
        return handleAuthenticated(context, (UserAuthenticatedEvent) event);
    }
}
