/*
 * Redirects a key-registration request to the device registration page, passing the login and key
 * type from the event as query parameters. The URI is built from a template, so both values are
 * percent-encoded rather than pasted into the path. The session is not read or changed.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.device.RegisterKeysRequestedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@Component("AuthManager.DeviceRegisterKeysRequestedEventHandler")
public final class DeviceRegisterKeysRequestedEventHandler implements DomainEventHandler {

    public HttpResponseBase resolveRegisterKeysRequested(AuthManagerSessionContext context,
                                                         RegisterKeysRequestedEvent event) {
        // The placeholders are filled by position in build, so the argument order there must match
        // login first, then type.
        UriComponentsBuilder builder = UriComponentsBuilder.fromPath("/device/register")
            .queryParam("login", "{login}")
            .queryParam("type", "{type}");
        // build expands and encodes the values, so a login such as "a b" appears as "a%20b".
        // toASCIIString keeps any non-ASCII characters in escaped form in the redirect target.
        return new RedirectResponse(builder
            .build(event.getLogin(), event.getType())
            .toASCIIString());
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        // The cast throws ClassCastException if another event type is routed here.
        return resolveRegisterKeysRequested(context, (RegisterKeysRequestedEvent) event);
    }
}
