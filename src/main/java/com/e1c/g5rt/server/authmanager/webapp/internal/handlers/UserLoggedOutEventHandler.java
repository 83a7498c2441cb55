/*
 * Builds the redirect that follows a logout. It starts from the event's redirect URI and appends
 * optional login_hint and force_login query parameters, each encoded through QueryOptions. The
 * handler needs no collaborators and does not touch session state.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5.rt.http.QueryOptions;
import com.e1c.g5rt.server.authmanager.domain.auth.UserLoggedOutEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import org.springframework.stereotype.Component;

/**
 * Event handler for logout.
 *
 * @see com.e1c.g5rt.server.authmanager.domain.auth.UserLoggedOutEvent
 */
@Component("AuthManager.UserLoggedOutEventHandler")
public final class UserLoggedOutEventHandler implements DomainEventHandler {

    public HttpResponseBase buildLogoutRedirect(
            AuthManagerSessionContext context,
            UserLoggedOutEvent logoutEvent) {
        String redirectUri = logoutEvent.redirectUri();

        if (logoutEvent.loginHint() != null) {
            // The encoded parameters join with '?', or '&' when the URI has a query already.
            // login_hint always precedes force_login.
            redirectUri = redirectUri.concat(redirectUri.contains("?") ? "&" : "?").concat(new QueryOptions()
                    .add("login_hint", logoutEvent.loginHint())
                    .toParametersEncodedString());
        }

        // Example: "/done" with hint user1 and force login becomes
        // "/done?login_hint=user1&force_login=true", and "/done?x=1" with only force login becomes
        // "/done?x=1&force_login=true". The '?' check runs again after the hint is added, so
        // force_login joins with '&' whenever a hint was appended.
        if (logoutEvent.isForceLogin()) {
            redirectUri = redirectUri.concat(redirectUri.contains("?") ? "&" : "?").concat(new QueryOptions()
                    .add("force_login", Boolean.TRUE.toString())
                    .toParametersEncodedString());
        }

        // When neither parameter is added, the event's URI is returned unchanged.
        return new RedirectResponse(redirectUri, false);
    }

    @Override
    public HttpResponseBase handle(
            AuthManagerSessionContext context,
            AuthEvent event) {
        return buildLogoutRedirect(context, (UserLoggedOutEvent) event);
    }
}
