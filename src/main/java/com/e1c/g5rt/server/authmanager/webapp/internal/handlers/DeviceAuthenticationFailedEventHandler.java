/*
 * Answers a failed or skipped device sign-in with a redirect to the login form. The session's
 * redirect URI is carried along as the redirect_uri query parameter.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthenticationFailedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.UrlPaths;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The device could not sign the user in (or the user skipped it): falls back to the login form,
 * where the user signs in by login and password.
 */
@Component("AuthManager.DeviceAuthenticationFailedEventHandler")
public final class DeviceAuthenticationFailedEventHandler implements DomainEventHandler {

    public HttpResponseBase resolveAuthenticationFailed(AuthManagerSessionContext context,
                                                        DeviceAuthenticationFailedEvent event) {
        // The URI goes in through a template variable, so build(...) encodes it. A value holding
        // '&', '=' or '?' stays one parameter value and does not split the query. toASCIIString()
        // also percent-encodes any non-ASCII characters.
        return new RedirectResponse(UriComponentsBuilder.fromPath(UrlPaths.LOGIN)
            .queryParam("redirect_uri", "{redirect_uri}")
            .build(context.getAuthData().redirectUri())
            .toASCIIString());
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        // The cast holds only for DeviceAuthenticationFailedEvent; any other event type throws
        // ClassCastException.
        return resolveAuthenticationFailed(context, (DeviceAuthenticationFailedEvent) event);
    }
}
