/*
 * Runs a CAS sign-in through three GET endpoints that all choose their provider from the
 * "user_list_id" and "service_id" entries of the session's CAS auth data, so those entries must be
 * set before any of them runs. The start endpoint renders a redirect page to the provider's login
 * URL with this app's check URL as the service callback. The check endpoint builds a validation
 * URL from the returned ticket, fetches the JSON CAS response, and turns it into an auth event
 * that is applied to the session and dispatched to pick the next redirect. The logout endpoint
 * renders a redirect to the provider's logout URL. Blocking steps are subscribed on the injected
 * scheduler.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.controllers;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.variant.shared.identity.Identity;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequestBuilder;
import com.e1c.g5rt.server.authmanager.app.internal.useridentity.UserIdentityService;
import com.e1c.g5rt.server.authmanager.cas.CasProvider;
import com.e1c.g5rt.server.authmanager.cas.CasProviderFactory;
import com.e1c.g5rt.server.authmanager.cas.CasTicket;
import com.e1c.g5rt.server.authmanager.cas.response.CasResponse;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorPrompt;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorRequired;
import com.e1c.g5rt.server.authmanager.domain.session.SessionAuthEntry;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.IMessageList;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.AuthManagerJsonModule;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContextFactory;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.MessageException;
import com.e1c.g5rt.server.webflux.support.proxy.ApplicationProxyResolver;
import com.e1c.g5rt.server.webflux.support.proxy.ProxyResolver;
import com.e1c.g5rt.server.webflux.support.proxy.ProxyUrlResolver;
import com.e1c.g5rt.usermanager.api.AccountServiceType;
import com.e1c.g5rt.usermanager.api.IAccountServiceType;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.codec.Decoder;
import org.springframework.http.HttpMethod;
import org.springframework.http.codec.json.Jackson2JsonDecoder;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.result.view.View;
import org.springframework.web.server.WebSession;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 * Controller is used to process cas auth data and redirect end-users.
 */
@Controller("AuthManager.CasAuthController")
final class CasAuthController {

    //
    // Constants
    //

    private static final Logger LOG = LoggerFactory.getLogger(CasAuthController.class);
    /**
     * Used both as the query parameter name and as the key of the variable map in verifyCasTicket.
     */
    private static final String SERVICE_PARAM = "service";
    /**
     * Expanded by UriComponentsBuilder.build(...), which encodes the supplied value, so a full
     * callback URL travels as one query value instead of breaking the provider URL's own query.
     */
    private static final String SERVICE_PLACEHOLDER = "{service}";
    /**
     * Shared by the decoder in fetchCasResponse; the two features let a field be read either as a
     * lone value or as a one-element array, so CAS attributes decode whichever form the server
     * sends.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .registerModule(new AuthManagerJsonModule())
            .enable(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS)
            .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);

    //
    // Fields
    //

    private final CasProviderFactory casProviderFactory;
    /**
     * Dispatches the event produced by ticket validation and returns the next step, which becomes
     * the redirect view.
     */
    private final DomainEventBus authFlow;
    private final ProxyUrlResolver proxyUrlResolver;
    private final AuthManagerSessionContextFactory sessionManager;
    private final IUserManagerFacade userManager;
    private final UserIdentityService userIdentityService;
    /**
     * Scheduler that the blocking callables are subscribed on, keeping session and provider work
     * off the request thread.
     */
    private final Scheduler scheduler;
    /**
     * Chosen over proxyResolver when the request path starts with "applications"; either one
     * supplies the scheme, host and port of the stored logout URI.
     */
    private final ApplicationProxyResolver applicationProxyResolver;
    private final ProxyResolver proxyResolver;

    //
    // Constructors
    //

    @Autowired
    CasAuthController(CasProviderFactory casProviderFactory, DomainEventBus authFlow, ProxyUrlResolver proxyUrlResolver,
            AuthManagerSessionContextFactory sessionManager, IUserManagerFacade userManager,
            UserIdentityService userIdentityService, Scheduler scheduler, ApplicationProxyResolver applicationProxyResolver,
            ProxyResolver proxyResolver) {
        this.casProviderFactory = casProviderFactory;
        this.authFlow = authFlow;
        this.proxyUrlResolver = proxyUrlResolver;
        this.sessionManager = sessionManager;
        this.userManager = userManager;
        this.userIdentityService = userIdentityService;
        this.scheduler = scheduler;
        this.applicationProxyResolver = applicationProxyResolver;
        this.proxyResolver = proxyResolver;
    }

    //
    // Public api
    //

    @RequestMapping(path = "/auth/cas", method = RequestMethod.GET)
    public Mono<String> startCasAuth(ServerHttpRequest request, WebSession session, Model model) {
        // The callable defers the session read and provider lookup until subscription, and
        // subscribeOn moves that work onto the scheduler.
        return Mono.fromCallable(() -> {
                    var authData = sessionManager.createContext(session).getCasAuthData();

                    // Plain casts of session values: a missing entry yields null, and a value of
                    // another type throws ClassCastException.
                    var userListId = (UUID) authData.get("user_list_id");
                    var serviceId = (String) authData.get("service_id");

                    var loginUrl = casProviderFactory.getProvider(userListId, serviceId).getLoginUrl();
                    // The service value is the base URL plus "/auth/cas/public_check", which is
                    // the endpoint the CAS server sends the browser back to with a ticket.
                    var redirectUri = UriComponentsBuilder.fromUriString(loginUrl)
                            .queryParam(SERVICE_PARAM, SERVICE_PLACEHOLDER)
                            .build(proxyUrlResolver.resolveBaseUrl(request) + "/auth/cas/public_check").toASCIIString();
                    // Read by the redirect.html template, which forwards the browser to this URL.
                    model.addAttribute("REDIRECT_URI", redirectUri);

                    return "/authmanager/redirect.html";
                })
                .doOnSubscribe(subscription -> LOG.debug("Start authentication using CAS protocol."))
                .subscribeOn(scheduler);
    }

    /**
     * The CAS server redirects here with the ticket parameter after login; the session context and
     * provider are resolved eagerly here, outside the scheduler.
     */
    @RequestMapping(path = "/auth/cas/public_check", method = RequestMethod.GET)
    public Mono<View> verifyCasTicket(ServerHttpRequest request, WebSession session,
            @RequestParam(name = "ticket") String serviceTicketValue) {
        var sessionContext = sessionManager.createContext(session);

        var authData = sessionContext.getCasAuthData();
        var userListId = (UUID) authData.get("user_list_id");
        var serviceId = (String) authData.get("service_id");
        var casProvider = casProviderFactory.getProvider(userListId, serviceId);
        // Built lazily, so a malformed or rejected ticket fails the returned Mono instead of
        // throwing from the handler.
        Mono<URI> validationUri = Mono.<URI>fromCallable(() -> {
            var serviceTicket = CasTicket.parse(serviceTicketValue);
            // The provider's own check rejects the ticket before any network call is made to the
            // CAS server.
            if (!casProvider.isTicketValid(serviceTicket)) {
                throw new MessageException(IMessageList.Messages::cas_ticket_incorrect);
            }
            // build the ticket validation request
            String serviceUri = UriComponentsBuilder.fromUriString(proxyUrlResolver.resolveBaseUrl(request))
                    .pathSegment("auth", "cas", "public_check")
                    .build().toUri().toASCIIString();
            // format=JSON asks for a JSON body that is decoded into CasResponse; the service value
            // repeats the callback URL because CAS validation matches it against the service the
            // ticket was issued for.
            return UriComponentsBuilder.fromUriString(casProvider.getValidateUrl())
                    .queryParam(SERVICE_PARAM, SERVICE_PLACEHOLDER)
                    .queryParam("ticket", "{ticket}")
                    .queryParam("format", "{format}")
                    .build(Map.of(SERVICE_PARAM, serviceUri, "ticket", serviceTicket.getValue(),
                            "format", "JSON"));
        });
        // pathWithinApplication elements alternate between separators and segments, so subPath(1,
        // 2) is the first segment's text; for "/applications/x/auth/cas/public_check" it is
        // "applications" and the application proxy resolver is used.
        URI applicationProxyUri = "applications".equals(request.getPath().pathWithinApplication().subPath(1, 2).value())
                ? applicationProxyResolver.resolveUri(request)
                : proxyResolver.resolveUri(request);
        // Only scheme, host and port come from the proxy URI and the path comes from buildPath; a
        // port of -1 is left out of the result.
        String logoutUri = UriComponentsBuilder.newInstance()
                .scheme(applicationProxyUri.getScheme())
                .host(applicationProxyUri.getHost())
                .port(applicationProxyUri.getPort())
                .path(proxyUrlResolver.buildPath(request, "/auth/cas/logout"))
                .build().toUriString();

        // Mono.fromFuture completes empty when the future yields null, which would skip
        // resolveCasResult; wrapping the result in Optional keeps an empty CAS body as a value so
        // it still reaches the internal-login fallback.
        return validationUri
                .doOnSubscribe(subscription -> LOG.debug("Request verification using CAS protocol."))
                // validate the ticket on the CAS server
                .map(this::fetchCasResponse)
                .flatMap(future -> Mono.fromFuture(future.thenApply(Optional::ofNullable)))
                // check whether ticket is valid (and request identity)
                .map(response -> resolveCasResult(response.orElse(null), sessionContext, casProvider, logoutUri))
                .doOnSubscribe(subscription -> LOG.debug("Authentication using CAS protocol done."))
                // apply the event and build the redirect
                .map(event -> {
                    // The event is applied to the session first, and then the same context and
                    // event are handed to the flow dispatcher, whose result is turned into the
                    // redirect.
                    sessionContext.applyEvent(event);
                    return RedirectViews.create(authFlow.dispatch(sessionContext, event), request, proxyUrlResolver);
                })
                .subscribeOn(scheduler);
    }

    /**
     * Reached through the logout URI that resolveCasResult stores in the session after a
     * successful validation.
     */
    @RequestMapping(path = "/auth/cas/logout", method = RequestMethod.GET)
    public String casLogout(ServerHttpRequest request, Model model, WebSession session,
            @RequestParam(name = "post_logout_redirect_uri") String postLogoutRedirectUri) {
        var authData = sessionManager.createContext(session).getCasAuthData();
        var userListId = (UUID) authData.get("user_list_id");
        var serviceId = (String) authData.get("service_id");
        // Only the path of post_logout_redirect_uri is passed to the provider; a malformed value
        // makes URI.create throw IllegalArgumentException.
        var casProviderLogoutPath = casProviderFactory.getProvider(userListId, serviceId)
                .getLogoutUrl(URI.create(postLogoutRedirectUri).getPath());

        // After logout the CAS server is told to return the browser to this app's base URL.
        var redirectUri = UriComponentsBuilder.fromUriString(casProviderLogoutPath)
                .queryParam(SERVICE_PARAM, SERVICE_PLACEHOLDER)
                .build(proxyUrlResolver.resolveBaseUrl(request)).toASCIIString();

        model.addAttribute("REDIRECT_URI", redirectUri);
        return "/authmanager/redirect.html";
    }

    //
    // Utilities
    //

    private AuthEvent resolveCasResult(@Nullable CasResponse response, AuthManagerSessionContext sessionContext,
            CasProvider casProvider, String logoutUri) {
        // A null response comes from an empty body in fetchCasResponse; it and a failure response
        // both fall back to internal login and leave the logout URI unset.
        if (response == null) {
            LOG.info("CAS server \"{}\" is out. Redirect to internal login", casProvider.getLoginUrl());
            return sessionContext.getAuthData().toInternalLogin();
        } else if (!response.isSuccess()) {
            var casResultFailure = response.getServiceResponse().getFailure();
            LOG.info("Error while authentication using CAS. {}: {}.",
                    casResultFailure.getCode(), casResultFailure.getDescription());
            return sessionContext.getAuthData().toInternalLogin();
        }

        // The logout URI is stored only on success, so casLogout is offered only after a valid
        // ticket.
        sessionContext.setLogoutUri(logoutUri);
        var casResult = response.getServiceResponse().getSuccess();

        // The identity pairs the CAS user name with the provider's issuer and becomes the subject
        // of the OIDC request.
        var carrier = new Identity(casResult.getUser(), casProvider.getIssuer());
        // serviceId reads the session each time it is called instead of capturing the value once.
        var serviceType = new IAccountServiceType() {

            @Override
            public AccountServiceType serviceType() {
                return AccountServiceType.CAS;
            }

            @Nullable
            @Override
            public String serviceId() {
                var authData = sessionContext.getCasAuthData();
                return (String) authData.get("service_id");
            }
        };
        // The lookup is limited to the session's user list, so the same CAS account in another
        // list is not matched.
        var accountIdentifier = casProvider.getAccountIdentifier(casResult);
        var metadata = casResult.getAttributes();
        var user = userManager
                .userLocator()
                .findByAccount(accountIdentifier, serviceType, List.of(sessionContext.getAuthData().getUserListId()));
        // Attributes are refreshed here only for an existing user; a new user gets the same
        // metadata when it is registered in buildOidcRequest.
        user.ifPresent(value -> userIdentityService.updateUserAttributes(serviceType, value, metadata));

        var authRequest = buildOidcRequest(sessionContext, carrier, serviceType, user, metadata, accountIdentifier)
                .build();
        // The built request is stored in the session under the CAS entry, and the returned
        // SecondFactorPrompt becomes the event that verifyCasTicket applies and dispatches.
        sessionContext.executeAuthProcess(new SecondFactorRequired(SessionAuthEntry.CAS_AUTHENTICATION, authRequest));

        return new SecondFactorPrompt();
    }

    /**
     * Returns a builder holding the identity plus user id, list id and name from either the found
     * user or a newly registered one, or the identity alone when neither exists.
     */
    private OidcAuthRequestBuilder buildOidcRequest(AuthManagerSessionContext sessionContext, Identity carrier,
            IAccountServiceType serviceType, Optional<IUser> user, Map<String, String> metadata, String accountIdentifier) {
        var requestBuilder = OidcAuthRequestBuilder.forIdentity(carrier);

        if (user.isPresent()) {
            var result = user.get();
            return requestBuilder.userId(result.id())
                    .userListId(result.userList().id())
                    .userName(result.name());
        }

        // Registration is tried only when the account lookup found no user.
        var registeredUser = userIdentityService.registerUser(
                serviceType,
                sessionContext.getAuthData().getUserListId(),
                accountIdentifier,
                carrier.name(),
                metadata
        );
        if (registeredUser.isPresent()) {
            var result = registeredUser.get();
            return requestBuilder.userId(result.id())
                    .userListId(result.userList().id())
                    .userName(result.name());
        }

        // Neither lookup nor registration produced a user, so the request carries only the
        // identity.
        return requestBuilder;
    }

    /**
     * A new WebClient with the custom JSON decoder is built for each call and blocked on inside
     * supplyAsync's default executor; an error status from retrieve() fails the future and so
     * fails the Mono, while an empty body completes it with null.
     */
    private CompletableFuture<CasResponse> fetchCasResponse(URI uri) {
        return CompletableFuture.supplyAsync(() ->
                WebClient.builder()
                        .codecs(configurer -> {
                            Decoder<?> decoder = new Jackson2JsonDecoder(OBJECT_MAPPER);
                            configurer.customCodecs()
                                    .register(decoder);
                        })
                        .build()
                        .method(HttpMethod.GET)
                        .uri(uri)
                        .retrieve()
                        .bodyToMono(CasResponse.class)
                        .block()
        );
    }
}
