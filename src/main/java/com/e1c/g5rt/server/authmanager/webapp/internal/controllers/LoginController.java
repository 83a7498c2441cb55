/*
 * Serves the login endpoints. One returns a JSON description of the sign-in methods the session
 * may use. The POST handlers start a login, check a password, or send the browser on to the
 * negotiate, cas or esia flows. Each handler builds an AuthManagerSessionContext from the
 * WebSession, and every POST handler first calls redirectIfUnauthorized, running its own step only
 * when that call yields nothing. The login and password steps get a domain event from the
 * session's auth data, hand it to the DomainEventBus, and turn the dispatch result into a redirect
 * through RedirectViews. Every endpoint moves its work onto the injected scheduler with
 * subscribeOn.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.controllers;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.login.LoginEventFactory;
import com.e1c.g5rt.server.authmanager.domain.login.LoginHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import static com.e1c.g5rt.server.authmanager.webapp.internal.IMessageList.Messages;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.AuthMethods;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.LoginRequest;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.PasswordSubmission;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.ServiceBinding;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.service.LoginCapabilities;
import com.e1c.g5rt.server.authmanager.webapp.internal.service.LoginCapabilitiesService;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContextFactory;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.LocalizedException;
import com.e1c.g5rt.server.webflux.support.proxy.ProxyUrlResolver;
import com.e1c.g5rt.usermanager.api.AccountServiceType;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.reactive.result.view.RedirectView;
import org.springframework.web.reactive.result.view.View;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebSession;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Controller("AuthManager.LoginController")
final class LoginController {

    /**
     * Uses the fixed logger name "auth-login" rather than the class name, so its level is
     * configured under that name.
     */
    private static final Logger LOG = LoggerFactory.getLogger("auth-login");

    /**
     * Used only by loginAd, to look up user lists and their account service capabilities.
     */
    private final IUserManagerFacade userManagerFacade;
    /**
     * Dispatches a domain event for a session context; RedirectViews.create turns the dispatch
     * result into a view.
     */
    private final DomainEventBus authFlow;
    /**
     * Resolves the externally visible base URL of a request, which every absolute redirect target
     * here is built on.
     */
    private final ProxyUrlResolver proxyHelper;
    private final LoginCapabilitiesService capabilitiesService;
    private final AuthManagerSessionContextFactory sessionStore;
    /**
     * Every endpoint subscribes on this scheduler, so the work inside the callables and mappers
     * runs there rather than on the calling thread.
     */
    private final Scheduler scheduler;
    /**
     * Passed into startLogin and verifyPassword, which run the actual login and password checks.
     */
    private final LoginHandler loginHandler;
    /**
     * Passed to verifyPassword only.
     */
    private final ITimeService timeService;

    @Autowired
    LoginController(
            IUserManagerFacade userManagerFacade,
            DomainEventBus authFlow,
            ProxyUrlResolver proxyHelper,
            LoginCapabilitiesService capabilitiesService,
            AuthManagerSessionContextFactory sessionStore,
            Scheduler scheduler,
            LoginHandler loginHandler,
            ITimeService timeService) {
        this.userManagerFacade = userManagerFacade;
        this.authFlow = authFlow;
        this.proxyHelper = proxyHelper;
        this.capabilitiesService = capabilitiesService;
        this.sessionStore = sessionStore;
        this.scheduler = scheduler;
        this.loginHandler = loginHandler;
        this.timeService = timeService;
    }

    @RequestMapping(path = "/auth/login/capabilities",
            method = RequestMethod.GET,
            produces = "application/json")
    @ResponseBody
    public Mono<AuthMethods> loadCapabilities(WebSession session) {
        // Resolves capabilities from the session's allowed user lists, with the identity's own
        // user list given as the preferred one, then maps them to the AuthMethods DTO. Building
        // the context inside fromCallable keeps that work on the scheduler.
        return Mono
                .fromCallable(() -> {
                    var context = sessionStore.createContext(session);
                    List<UUID> availableUserLists = context.getAuthData().getAllowedUserListIds();
                    UUID preferredUserList = context.getAuthData().getAuthIdentity().getUserListId();
                    return capabilitiesService.resolveCapabilities(
                            availableUserLists, preferredUserList);
                })
                .map(this::toCapabilitiesDto)
                .subscribeOn(scheduler);
    }

    @RequestMapping(path = "/auth/login",
            method = RequestMethod.POST,
            consumes = "application/json")
    public Mono<View> login(ServerWebExchange exchange, WebSession session, @RequestBody LoginRequest request) {
        // The context is built as soon as the method is called, before subscribeOn applies, and
        // both the redirect check and the login step use it.
        AuthManagerSessionContext context = sessionStore.createContext(session);
        // For an unauthorized session the redirect is emitted and the callable below never runs;
        // otherwise redirectIfUnauthorized completes empty and the login step runs instead.
        return redirectIfUnauthorized(context, exchange)
                .switchIfEmpty(Mono.fromCallable(() -> {
                    // The login event is built from the submitted login, and startLogin runs it
                    // through the handler to produce the domain event.
                    LoginEventFactory loginEvent = LoginEventFactory.create(request.getLogin());
                    AuthEvent domainEvent = context.getAuthData().startLogin(loginHandler, loginEvent);
                    // The event is applied to the session context before it is dispatched.
                    context.applyEvent(domainEvent);

                    LOG.debug("Login start for {}. Session id: {}.", request.getLogin(), session.getId());

                    // Dispatch decides the next step of the flow, and RedirectViews.create turns
                    // its result into a view using the request and the proxy URL resolver.
                    return RedirectViews.create(
                            authFlow.dispatch(context, domainEvent),
                            exchange.getRequest(),
                            proxyHelper
                    );
                }))
                .subscribeOn(scheduler);
    }

    @RequestMapping(path = "/auth/login/password",
            method = RequestMethod.POST,
            consumes = "application/json")
    public Mono<View> loginPassword(ServerWebExchange exchange,
                                    WebSession session,
                                    @RequestBody PasswordSubmission request) {
        AuthManagerSessionContext context = sessionStore.createContext(session);
        return redirectIfUnauthorized(context, exchange)
                .switchIfEmpty(Mono.fromCallable(() -> {
                    // Called first, so a request rejected here fails before anything is logged or
                    // verified.
                    request.requirePassword();

                    LOG.debug("Start verify password. Session id: {}.", session.getId());

                    // verifyPassword gets the handler, the time service, the password and the
                    // register-device flag, and returns the event to dispatch. Here the event goes
                    // straight to dispatch with no separate applyEvent call.
                    AuthEvent domainEvent = context.getAuthData().verifyPassword(
                            loginHandler,
                            timeService,
                            request.getPassword(),
                            request.isRegisterDevice()
                    );
                    return RedirectViews.create(
                            authFlow.dispatch(context, domainEvent),
                            exchange.getRequest(),
                            proxyHelper
                    );
                }))
                .subscribeOn(scheduler);
    }

    //после этого метода запускается NegotiateController#negotiate
    @RequestMapping(path = "/auth/login/ad",
            method = RequestMethod.POST)
    public Mono<View> loginAd(ServerWebExchange exchange, WebSession session) {
        // Uses the same unauthorized short-circuit as login, so the capability check below runs
        // only for a session that is not unauthorized.
        AuthManagerSessionContext context = sessionStore.createContext(session);
        return redirectIfUnauthorized(context, exchange)
                .switchIfEmpty(Mono.fromCallable(() -> {

                    List<UUID> userListIds = context.getAuthData().getAllowedUserListIds();
                    // True when at least one allowed user list has an enabled capability whose
                    // type is ACTIVE_DIRECTORY; anyMatch stops at the first match. An empty list
                    // gives false, and an id the locator cannot find makes orElseThrow fail the
                    // whole request.
                    boolean adAvailable = userListIds.stream()
                            .anyMatch(uid -> userManagerFacade.userListLocator().findById(uid)
                                    .orElseThrow()
                                    .accountServiceCapabilities().stream()
                                    .anyMatch(c ->
                                            c.isEnabled()
                                                    && c.accountServiceType().serviceType() == AccountServiceType.ACTIVE_DIRECTORY));

                    // With no such capability the request fails with a localized error instead of
                    // redirecting.
                    if (!adAvailable) {
                        throw new LocalizedException(Messages::active_directory_not_available);
                    }

                    // The redirect target is the base URL plus "/auth/negotiate"; for example,
                    // base "B" gives "B/auth/negotiate".
                    String baseUri = proxyHelper.resolveBaseUrl(exchange.getRequest());
                    return new RedirectView(baseUri + "/auth/negotiate");
                }))
                .subscribeOn(scheduler);
    }

    @RequestMapping(path="/auth/login/cas",
            method = RequestMethod.POST)
    public Mono<View> loginCas(ServerWebExchange exchange,
                               WebSession session,
                               @RequestBody Mono<ServiceBinding> requestMono) {
        // The body is read lazily: requestMono is subscribed only when the redirect check
        // completes empty, and an empty body makes the whole result empty.
        AuthManagerSessionContext context = sessionStore.createContext(session);

        return redirectIfUnauthorized(context, exchange)
                .switchIfEmpty(requestMono.map((request) -> {
                    List<UUID> userListIds = context.getAuthData().getAllowedUserListIds();
                    UUID userListId = request.getUserListId();

                    // Only a user list already allowed for this session may be chosen; any other
                    // id fails with a localized error.
                    if (!userListIds.contains(userListId)) {
                        throw new LocalizedException(Messages::cas_not_available);
                    }

                    // Stores the chosen service and user list in the session for the cas step.
                    // Map.of rejects null values, so a null service id fails the request here.
                    context.setCasAuthData(Map.of("service_id", request.getServiceId(), "user_list_id", userListId));

                    String baseUrl = proxyHelper.resolveBaseUrl(exchange.getRequest());
                    // Formats to the base URL plus "/auth/cas".
                    return new RedirectView(String.format("%s/%s/cas", baseUrl, "auth"));
                }))
                .subscribeOn(scheduler);
    }

    @RequestMapping(path="/auth/login/esia",
            method = RequestMethod.POST)
    public Mono<View> loginEsia(ServerWebExchange exchange,
                                WebSession session,
                                @RequestBody Mono<ServiceBinding> requestMono) {
        AuthManagerSessionContext context = sessionStore.createContext(session);

        // Follows the same pattern as loginCas, but with the esia data slot, error message and
        // path.
        return redirectIfUnauthorized(context, exchange)
                .switchIfEmpty(requestMono
                        .map(request -> {
                            List<UUID> userListIds = context.getAuthData().getAllowedUserListIds();
                            UUID userListId = request.getUserListId();

                            if (!userListIds.contains(userListId)) {
                                throw new LocalizedException(Messages::esia_not_available);
                            }

                            // Map.of rejects null values, so a null service id fails the request
                            // at this point.
                            context.setEsiaAuthData(Map.of("service_id", request.getServiceId(), "user_list_id", userListId));

                            String baseUrl = proxyHelper.resolveBaseUrl(exchange.getRequest());
                            // Formats to the base URL plus "/auth/esia".
                            return new RedirectView(String.format("%s/%s/esia", baseUrl, "auth"));
                        }))
                .subscribeOn(scheduler);
    }

    /**
     * Completes empty when the session's auth data is not unauthorized, which lets callers
     * continue through switchIfEmpty. Otherwise it emits one redirect to the auth data's
     * redirectUri; the server session is fetched only so its id can be logged.
     */
    private Mono<View> redirectIfUnauthorized(AuthManagerSessionContext context, ServerWebExchange exchange) {
        if (!context.getAuthData().isUnauthorized()) {
            return Mono.empty();
        }

        return exchange.getSession()
                .flatMap(serverSession -> {
                    LOG.debug("Session is not authorized. Session id: {}. Redirect to: {}",
                            serverSession.getId(),
                            context.getAuthData().redirectUri());

                    // Wraps the redirect URI and false in a RedirectResponse, then converts it the
                    // same way as a dispatch result.
                    return Mono.just(RedirectViews.create(
                            new RedirectResponse(context.getAuthData().redirectUri(), false),
                            exchange.getRequest(),
                            proxyHelper
                    ));
                });
    }

    /**
     * Copies the three capability flags, and turns each group into an ExternalAuthGroup whose
     * services become ExternalService pairs of user list id and service id. Collectors.toList
     * keeps the encounter order of each stream.
     */
    private AuthMethods toCapabilitiesDto(LoginCapabilities caps) {
        return new AuthMethods(
                caps.isSelfRegistrationEnabled(),
                caps.isLocalEnabled(),
                caps.isActiveDirectoryEnabled(),
                caps.getGroups().stream()
                        .map(group -> new AuthMethods.ExternalAuthGroup(
                                group.getServiceType(),
                                group.getServices().stream()
                                        .map(s -> new AuthMethods.ExternalService(
                                                s.getUserListId(),
                                                s.getServiceId()
                                        ))
                                        .collect(Collectors.toList())
                        ))
                        .collect(Collectors.toList())
        );
    }
}
