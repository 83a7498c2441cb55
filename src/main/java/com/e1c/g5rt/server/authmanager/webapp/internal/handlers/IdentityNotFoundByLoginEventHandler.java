/*
 * Sends a login whose identity was not found back to the password page, keeping the session's
 * redirect URI and the event's login as query parameters. It reads from the session but changes
 * nothing there and dispatches no event.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.login.IdentityNotFoundByLoginEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@Component("AuthManager.IdentityNotFoundByLoginEventHandler")
public final class IdentityNotFoundByLoginEventHandler implements DomainEventHandler {
    /**
     * Each constant serves as both the query parameter name and its template variable name, so
     * placeholder and map key always match.
     */
    private final static String REDIRECT_URI_NAME = "redirect_uri";
    private final static String LOGIN_NAME = "login";

    public HttpResponseBase handleIdentityNotFound(AuthManagerSessionContext session, IdentityNotFoundByLoginEvent event) {
        // Example: for login user1 the result has the form
        // /login/password?redirect_uri=...&login=user1, with both values expanded from the map at
        // build time.
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromPath("/login/password")
                .queryParam(REDIRECT_URI_NAME, "{" + REDIRECT_URI_NAME + "}")
                .queryParam(LOGIN_NAME, "{" + LOGIN_NAME + "}");
        Map<String, Object> uriParams = new HashMap<>();
        uriParams.put(REDIRECT_URI_NAME, session.getAuthData().redirectUri());
        uriParams.put(LOGIN_NAME, event.login());
        return new RedirectResponse(uriBuilder.build(uriParams).toASCIIString());
    }

    /**
     * The cast assumes only IdentityNotFoundByLoginEvent reaches this handler; any other AuthEvent
     * fails with ClassCastException.
     */
    @Override
    public HttpResponseBase handle(AuthManagerSessionContext session, AuthEvent event) {
        return handleIdentityNotFound(session, (IdentityNotFoundByLoginEvent) event);
    }
}
