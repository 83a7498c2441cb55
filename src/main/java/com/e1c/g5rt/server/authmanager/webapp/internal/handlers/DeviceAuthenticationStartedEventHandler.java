/*
 * Answers the start of device authentication with a fixed redirect to the device login page.
 * Neither the session nor the event's fields shape the response, so every call returns the same
 * redirect.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthenticationStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.UrlPaths;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import org.springframework.stereotype.Component;

/**
 * A device started authenticating its user: sends the user to the device login page, where the
 * way to sign in is chosen.
 */
@Component("AuthManager.DeviceAuthenticationStartedEventHandler")
public final class DeviceAuthenticationStartedEventHandler implements DomainEventHandler {

    public HttpResponseBase resolveAuthenticationStarted(AuthManagerSessionContext context,
                                                         DeviceAuthenticationStartedEvent event) {
        // The target is the bare path with no query parameters, unlike the device-login-required
        // redirect, which adds the login.
        return new RedirectResponse(UrlPaths.DEVICE_LOGIN);
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        // Casting to DeviceAuthenticationStartedEvent throws ClassCastException if any other event
        // type is handed in.
        return resolveAuthenticationStarted(context, (DeviceAuthenticationStartedEvent) event);
    }
}
