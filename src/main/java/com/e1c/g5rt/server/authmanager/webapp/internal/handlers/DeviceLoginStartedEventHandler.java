package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.device.DeviceLoginStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.UrlPaths;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The user chose to sign in by the device's key: sends the app to the device page with the nonce
 * to sign; the device answers on {@link UrlPaths#DEVICE_REPLY}.
 */
@Component("AuthManager.DeviceLoginStartedEventHandler")
public final class DeviceLoginStartedEventHandler implements DomainEventHandler {

    public HttpResponseBase resolveDeviceLoginStarted(AuthManagerSessionContext context,
                                                      DeviceLoginStartedEvent event) {
        // build(...) fills the placeholders in order and encodes the values.
        return new RedirectResponse(UriComponentsBuilder.fromPath(UrlPaths.DEVICE)
            .queryParam("challenge", "{challenge}")
            .queryParam("login", "{login}")
            .queryParam("type", "{type}")
            .build(event.challenge().challenge(), event.login(), event.type())
            .toASCIIString());
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        return resolveDeviceLoginStarted(context, (DeviceLoginStartedEvent) event);
    }
}
