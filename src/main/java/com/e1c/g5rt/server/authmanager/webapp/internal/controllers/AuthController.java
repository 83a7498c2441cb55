/*
 * Starts and finishes a login. initAuth hands client configuration to the customization service
 * and returns a token request, oidcLogin accepts an OIDC authorization request, and completeAuth
 * turns the authenticated user into a device-auth event. State is kept in a session context
 * rebuilt from the WebSession on each call, and events go through two buses, one for the OIDC
 * login step and one for completion. All work is subscribed on the injected scheduler.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.controllers;

import com.e1c.g5rt.appengine.core.variant.shared.identity.Identity;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest2;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequestBuilder;
import com.e1c.g5rt.server.auth.oidc.OidcResponseType;
import com.e1c.g5rt.server.authmanager.app.api.customization.CustomizationService;
import com.e1c.g5rt.server.authmanager.domain.auth.AuthCallback;
import com.e1c.g5rt.server.authmanager.domain.auth.AuthenticationMethod;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthEvent;
import com.e1c.g5rt.server.authmanager.domain.session.AuthSession;
import com.e1c.g5rt.server.authmanager.domain.session.SessionRequest;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.init.InitConfig;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.init.InitConfigMapper;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.init.TokenRequest;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContextFactory;
import com.e1c.g5rt.server.webflux.support.proxy.ProxyUrlResolver;
import com.e1c.g5rt.usermanager.api.IUserManagerUserLocator;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.reactive.result.view.View;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebSession;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Controller("AuthManager.AuthController")
public final class AuthController {

    /**
     * Named logger category shared by the init and completion messages.
     */
    private static final Logger log = LoggerFactory.getLogger("auth-login");

    private final AuthenticationMethod authMethod;
    private final IUserManagerUserLocator userLocator;
    private final DomainEventBus loginFlow;
    private final ProxyUrlResolver urlResolver;
    private final AuthManagerSessionContextFactory sessions;
    private final Scheduler scheduler;
    private final CustomizationService customization;
    /**
     * Bus for the event produced when authentication completes, separate from loginFlow, which
     * oidcLogin uses.
     */
    private final DomainEventBus sessionFlow;

    @Autowired
    public AuthController(AuthenticationMethod authMethod, DomainEventBus loginFlow,
            ProxyUrlResolver urlResolver, IUserManagerUserLocator userLocator,
            AuthManagerSessionContextFactory sessionFactory, Scheduler scheduler,
            DomainEventBus sessionFlow, CustomizationService customization) {
        this.authMethod = authMethod;
        this.userLocator = userLocator;
        this.loginFlow = loginFlow;
        this.urlResolver = urlResolver;
        this.sessions = sessionFactory;
        this.scheduler = scheduler;
        this.sessionFlow = sessionFlow;
        this.customization = customization;
    }

    /**
     * Accepts and returns JSON; the configuration is mapped, logged at debug level, and the
     * customization service's result becomes the body of a TokenRequest.
     */
    @RequestMapping(path = "/auth/init",
            method = RequestMethod.POST,
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    Mono<TokenRequest> initAuth(@RequestBody Mono<InitConfig> mono) {
        return mono.map(InitConfigMapper::toConfiguration)
                .flatMap((config) -> {
                    log.debug("Init authentication. Parameters: {}", config);
                    return customization.initAuthentication(config);
                }).map(TokenRequest::new)
                .subscribeOn(scheduler);
    }

    /**
     * Handles an OIDC authorization request given as query parameters, optionally starting a fresh
     * session from an app token first.
     */
    @RequestMapping(path = "/auth/oidc", method = RequestMethod.GET)
    public Mono<View> oidcLogin(ServerWebExchange exchange, WebSession session,
            @RequestParam MultiValueMap<String, String> oidcParams) {
        // The context is created when the handler is called, outside the callable, and is shared
        // by applyAppToken and the deferred step.
        var context = sessions.createContext(session);
        // then() waits for the app-token step to finish before the OIDC request is parsed.
        return applyAppToken(context, oidcParams).then(Mono.fromCallable(() -> {
            var responseType = OidcResponseType.fromParameters(oidcParams);
            // Returning null from fromCallable makes the Mono complete empty, so an unsupported
            // response type yields no view.
            if (responseType == OidcResponseType.UNSUPPORTED) {
                return null;
            }

            // The request URI is passed along with the parameters and the detected response type.
            var oidcContext = OidcAuthRequest.parse(oidcParams, exchange.getRequest().getURI(),
                    responseType);
            var event = context.getAuthData().authorize(authMethod, oidcContext);
            context.applyEvent(event);

            var response = loginFlow.dispatch(context, event);
            return RedirectViews.create(response, exchange.getRequest(), urlResolver);
        })).subscribeOn(scheduler);

    }

    /**
     * If the customization service resolves the app_token parameter to a token, the session is
     * reset to a new AuthSession, and a session request built from the token and all OIDC
     * parameters is stored and started; if it yields no token, the existing session is left as is.
     */
    private Mono<Void> applyAppToken(AuthManagerSessionContext context,
            MultiValueMap<String, String> oidcParams) {
        return customization.resolveAppToken(oidcParams.getFirst("app_token"))
                .flatMap((token) -> {
                    context.setAuthData(AuthSession.create());
                    var sessionRequest = SessionRequest.of(token, oidcParams);
                    context.setAuthProcessData(sessionRequest);
                    context.applyEvent(context.getAuthData().startSession(sessionRequest));
                    return Mono.empty();
                });
    }

    /**
     * Finishes authentication and returns the redirect location as the response body rather than
     * as a redirect view.
     */
    @RequestMapping(path = "/auth/complete", method = RequestMethod.POST)
    public @ResponseBody
    Mono<String> completeAuth(WebSession session) {
        return Mono.fromCallable(() -> {
            var context = sessions.createContext(session);
            // Called by the auth process with the authenticated user's key; builds an OIDC request
            // for the user's local login and records it as a DeviceAuthEvent.
            AuthCallback callbackWrapper = new AuthCallback(userKey -> {
                var user = userLocator.findById(userKey.getUserId(), userKey.getUserListId()).orElseThrow();
                OidcAuthRequest2 auth = OidcAuthRequestBuilder.forIdentity(
                        new Identity(user.localAccount().login(), "local"))
                        .userId(user.id())
                        .userListId(user.userList().id())
                        .userName(user.name())
                        .build();

                var deviceAuth = new DeviceAuthEvent(auth);
                context.applyEvent(deviceAuth);

                // the session id is a credential, only a non-reversible tag of it is logged
                log.debug("Success authentication. Session id: {}, user id: {}/{}",
                        Integer.toHexString(Objects.hashCode(session.getId())),
                        user.userList().id(), user.id());
                return deviceAuth;
            });
            // The callback's event is dispatched on sessionFlow; a response that is not a
            // RedirectResponse fails the cast and so the request.
            var authEvent = context.executeAuthProcess(callbackWrapper);
            return sessionFlow.dispatch(context, authEvent);
        }).cast(RedirectResponse.class)
                .map(RedirectResponse::getLocation)
                .subscribeOn(scheduler);
    }
}
