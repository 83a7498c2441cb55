/*
 * Handles GET logout. It first checks that the post-logout redirect belongs to a known client.
 * When the session holds no auth data, it redirects there at once. Otherwise it parses the id
 * token hint, logs the session out, and redirects wherever the dispatched event decides. When the
 * session has its own logout URI, the client address is wrapped as that URI's
 * post_logout_redirect_uri parameter, so the browser passes through it first. The work runs on the
 * injected scheduler.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.controllers;

import com.e1c.g5rt.server.auth.oidc.OidcResponse;
import com.e1c.g5rt.server.authmanager.app.api.authentication.AuthenticationService;
import com.e1c.g5rt.server.authmanager.app.api.settings.AuthSettings;
import com.e1c.g5rt.server.authmanager.domain.auth.InvalidAuthRequestException;
import com.e1c.g5rt.server.authmanager.domain.auth.SessionResetStep;
import com.e1c.g5rt.server.authmanager.domain.auth.TokenVerifier;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContextFactory;
import com.e1c.g5rt.server.webflux.support.proxy.ProxyUrlResolver;

import java.net.URI;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.reactive.result.view.RedirectView;
import org.springframework.web.reactive.result.view.View;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebSession;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Controller("AuthManager.LogoutController")
public final class LogoutController {

    private final AuthSettings settings;
    private final AuthenticationService authenticationService;
    private final DomainEventBus authFlow;
    private final ProxyUrlResolver proxyHelper;
    private final AuthManagerSessionContextFactory sessionStore;
    private final Scheduler scheduler;

    @Autowired
    public LogoutController(
            AuthSettings settings,
            AuthenticationService authenticationService,
            DomainEventBus authFlow,
            ProxyUrlResolver proxyHelper,
            AuthManagerSessionContextFactory sessionStore,
            Scheduler scheduler) {
        this.settings = settings;
        this.authenticationService = authenticationService;
        this.authFlow = authFlow;
        this.proxyHelper = proxyHelper;
        this.sessionStore = sessionStore;
        this.scheduler = scheduler;
    }

    /**
     * Both query parameters are required by default, so a request missing either one is rejected
     * before this method runs.
     */
    @RequestMapping(path = "/auth/logout", method = RequestMethod.GET)
    public Mono<View> logout(ServerWebExchange exchange,
                             WebSession session,
                             @RequestParam(name = "id_token_hint") String idTokenHint,
                             @RequestParam(name = "post_logout_redirect_uri") String postLogoutRedirectUri) {

        return Mono
                .fromCallable(() -> {
                    var context =  sessionStore.createContext(session);
                    // URI.create throws on a malformed string, which fails the request before the
                    // session is touched.
                    URI redirectUri = URI.create(postLogoutRedirectUri);
                    // The redirect must be a client address, and this is checked even for sessions
                    // without auth data.
                    if (!authenticationService.isClientAddress(redirectUri)) {
                        throw new InvalidAuthRequestException("post_logout_redirect_uri is not an address of a client");
                    }
                    if (!context.hasAuthData()) {
                        // Without auth data the token hint is never parsed, and the browser goes
                        // straight to the client.
                        return new RedirectView(redirectUri.toASCIIString());
                    }

                    // Parsed with the configured OIDC public key; the parsed response is then
                    // passed to logout together with the TokenVerifier.
                    OidcResponse response = OidcResponse.parse(
                            idTokenHint,
                            settings.getOidcSettings().publicKey()
                    );

                    if (context.getLogoutUri() != null) {
                        var params = Map.<String, Object>of("redirectUri", redirectUri);
                        // Passing the client URI as a template variable lets the builder encode it
                        // as a single query value, so a client URI such as "C?a=1&b=2" stays one
                        // post_logout_redirect_uri value instead of splitting the outer query.
                        redirectUri = UriComponentsBuilder
                                .fromUriString(context.getLogoutUri())
                                .queryParam("post_logout_redirect_uri", "{redirectUri}")
                                .build(params);
                    }

                    // logout receives a verifier that delegates to
                    // authenticationService.authenticate, the parsed token, and the final redirect
                    // string, and returns the event that is applied and dispatched below.
                    AuthEvent authEvent = context
                            .getAuthData()
                            .logout(new TokenVerifier() {
                                @Override
                                public boolean verify(OidcResponse response) {
                                    return authenticationService.authenticate(response);
                                }
                            }, response, redirectUri.toASCIIString());

                    context.applyEvent(authEvent);
                    // The session reset step runs only when auth process data is present, and only
                    // after the logout event has been applied.
                    if (context.hasAuthProcessData()) {
                        context.executeAuthProcess(new SessionResetStep());
                    }
                    // Dispatch comes last, on the already updated context, and its result becomes
                    // the redirect.
                    return RedirectViews.create(
                            authFlow.dispatch(context, authEvent),
                            exchange.getRequest(),
                            proxyHelper
                    );
                })
                .subscribeOn(scheduler);
    }
}
