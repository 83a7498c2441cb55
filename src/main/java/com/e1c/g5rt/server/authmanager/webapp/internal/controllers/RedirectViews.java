/*
 * Turns an auth flow response into a WebFlux redirect view, rejecting any other response type.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.controllers;

import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.webflux.support.proxy.ProxyUrlResolver;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.reactive.result.view.RedirectView;
import org.springframework.web.reactive.result.view.View;

final class RedirectViews {

    private RedirectViews() {
    }

    static View create(HttpResponseBase response, ServerHttpRequest request, ProxyUrlResolver urlResolver) {
        if (response instanceof RedirectResponse redirect) {
            var location = redirect.getLocation();
            // For example, a location of /login becomes the proxy base URL followed by
            // /auth/login.
            if (redirect.isEncoded()) {
                // location is relative to the auth endpoint behind the proxy
                return new RedirectView(urlResolver.resolveBaseUrl(request) + "/auth" + location);
            } else {
                return new RedirectView(location);
            }
        }
        // A non-redirect response fails the request, with the response's text as the message.
        throw new IllegalArgumentException(response.toString());
    }
}
