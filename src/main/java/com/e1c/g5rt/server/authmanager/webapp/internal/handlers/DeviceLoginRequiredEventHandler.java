package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.auth.AuthRequest;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.UrlPaths;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A known device signs its user in: sends the user to the device login page for the request's
 * login, where the way to sign in (PIN or biometrics) is chosen.
 */
@Component("AuthManager.DeviceLoginRequiredEventHandler")
public final class DeviceLoginRequiredEventHandler implements DomainEventHandler {

    public HttpResponseBase resolveDeviceLoginRequired(AuthManagerSessionContext context, AuthRequest event) {
        return new RedirectResponse(UriComponentsBuilder.fromPath(UrlPaths.DEVICE_LOGIN)
            .queryParam("login", "{login}")
            .build(event.login())
            .toASCIIString());
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        return resolveDeviceLoginRequired(context, (AuthRequest) event);
    }
}
