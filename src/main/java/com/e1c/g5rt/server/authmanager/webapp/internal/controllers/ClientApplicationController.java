/*
 * Serves the single-page auth UI for every GET under /auth, or sends the browser straight back to
 * redirect_uri when there is nothing left to authenticate. The redirect is taken only if that URI
 * is same-origin with the app's base URL and the session has no auth data or a finished flow;
 * otherwise the page is rendered with its root URLs as model attributes. isSameOrigin accepts
 * relative references and compares scheme, host and effective port for absolute ones.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.controllers;

import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContextFactory;
import com.e1c.g5rt.server.webflux.support.proxy.ProxyUrlResolver;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebSession;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 * Controller is used to process user's redirect based on auth data.
 */
@Controller("AuthManager.ClientApplicationController")
final class ClientApplicationController {

    //
    // Constants
    //

    private static final Logger LOG = LoggerFactory.getLogger(ClientApplicationController.class);

    //
    // Fields
    //

    private final ProxyUrlResolver proxyUrlResolver;
    private final AuthManagerSessionContextFactory sessionManager;
    private final Scheduler scheduler;

    //
    // Constructors
    //

    @Autowired
    ClientApplicationController(ProxyUrlResolver proxyUrlResolver,
            AuthManagerSessionContextFactory sessionManager, Scheduler scheduler) {
        this.proxyUrlResolver = proxyUrlResolver;
        this.sessionManager = sessionManager;
        this.scheduler = scheduler;
    }

    //
    // Public api
    //

    @RequestMapping(path = {"/auth", "/auth/**"}, method = RequestMethod.GET)
    public Mono<String> loadAuthPage(ServerWebExchange exchange, Model model, WebSession sessionData,
            @RequestParam(value = "redirect_uri", required = false) String returnUri) {
        // Session access and URL resolution run in a callable subscribed on the scheduler.
        return Mono.fromCallable(() -> {
                    var sessionContext = sessionManager.createContext(sessionData);
                    var appRoot = proxyUrlResolver.resolveBaseUrl(exchange.getRequest());
                    // without auth data or after a finished flow send the user back
                    if (returnUri != null && isSameOrigin(returnUri, appRoot) && (
                            !sessionContext.hasAuthData() || sessionContext.getAuthData().isFinished())
                    ) {
                        // The "redirect:" prefix makes view resolution answer with an HTTP
                        // redirect to returnUri instead of rendering a template.
                        return "redirect:" + returnUri;
                    }
                    // otherwise render the auth page
                    model.addAttribute("APP_ROOT", appRoot + "/auth");
                    // Both roots hang off the resolved base URL, so a base ending in "/app" yields
                    // "/app/auth" for the client router and "/app/static/auth/bundled" for its
                    // assets.
                    model.addAttribute("STATIC_ROOT", appRoot + "/static/auth/bundled");

                    return "/authmanager/index.html";
                })
                .subscribeOn(scheduler);
    }

    //
    // Utilities
    //

    private static boolean isSameOrigin(String uri, String baseUrl) {
        try {
            var target = new URI(uri);
            // A reference with neither scheme nor authority, such as "/auth/done", counts as
            // same-origin; a protocol-relative "//host/x" has an authority, so it falls through
            // and fails the scheme check.
            if (target.getScheme() == null && target.getRawAuthority() == null) {
                return !target.isOpaque();
            }
            var base = new URI(baseUrl);
            return target.getScheme() != null && target.getHost() != null
                    && target.getScheme().equalsIgnoreCase(base.getScheme())
                    && target.getHost().equalsIgnoreCase(base.getHost())
                    && effectivePort(target) == effectivePort(base);
        } catch (URISyntaxException e) {
            // An unparsable target or base URL counts as a different origin, so the auth page is
            // rendered instead of redirecting.
            return false;
        }
    }

    private static int effectivePort(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        // With no explicit port, https maps to 443 and every other scheme, including a missing
        // one, maps to 80.
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

}
