/*
 * Runs the ESIA login as an authorization-code round trip over two endpoints. startEsiaLogin reads
 * the user list id and service id from the session's ESIA data and finds the matching enabled ESIA
 * account service. It stores the required scopes and a random state back into that data, then
 * renders a redirect page pointing at the ESIA authorization URI, with /auth/esia/code as the
 * return address. completeEsiaLogin, reached at that address, rejects error replies, a missing
 * code and a state that differs from the stored one, then exchanges the code for a user using the
 * stored scopes. A found user starts the second-factor step and no user yields the skip-ESIA
 * event; either event is applied to the session and dispatched into a redirect view.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.controllers;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.variant.shared.identity.Identity;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest2;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequestBuilder;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorPrompt;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorRequired;
import com.e1c.g5rt.server.authmanager.domain.session.SessionAuthEntry;
import com.e1c.g5rt.server.authmanager.esia.communication.EsiaCommunication;
import com.e1c.g5rt.server.authmanager.esia.communication.EsiaCommunicationException;
import com.e1c.g5rt.server.authmanager.esia.system.EsiaSystem;
import com.e1c.g5rt.server.authmanager.esia.system.EsiaSystemError;
import com.e1c.g5rt.server.authmanager.esia.system.EsiaSystemException;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import static com.e1c.g5rt.server.authmanager.webapp.internal.IMessageList.Messages;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContextFactory;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.AuthFailureException;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.LocalizedFailureException;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.ServiceNotFoundException;
import com.e1c.g5rt.server.webflux.support.proxy.ProxyUrlResolver;
import com.e1c.g5rt.usermanager.api.AccountServiceType;
import com.e1c.g5rt.usermanager.api.EsiaCryptoException;
import com.e1c.g5rt.usermanager.api.IAccountServiceCapabilities;
import com.e1c.g5rt.usermanager.api.IAccountServiceType;
import com.e1c.g5rt.usermanager.api.IEsiaAccountServiceCapabilities;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserList;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.reactive.result.view.View;
import org.springframework.web.server.WebSession;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 * Controller for authenticate via ESIA.<br>
 */
@Controller("AuthManager.EsiaAuthController")
@SuppressWarnings({ "PMD.ExcessiveImports",
                    "PMD.AvoidCatchingGenericException",
                    "PMD.AvoidThrowingRawExceptionTypes",
                    "PMD.ExceptionAsFlowControl",
                    "PMD.LawOfDemeter" })
// CSOFF: IllegalThrows
// CSOFF: IllegalCatch
// CSOFF: ClassFanOutComplexity
public final class EsiaAuthController {

    // Keys that startEsiaLogin adds to the session's ESIA data and completeEsiaLogin reads back.
    // The user_list_id and service_id entries are only read in this class, so they must already be
    // in that data.
    private static final String SCOPE_PARAM = "scope";
    private static final String STATE_PARAM = "state";

    private static final Logger log = LoggerFactory.getLogger(EsiaAuthController.class);

    private final AuthManagerSessionContextFactory sessionManager;
    private final IUserManagerFacade userManagerFacade;
    private final Scheduler scheduler;
    private final ProxyUrlResolver proxyUrlResolver;
    private final DomainEventBus authFlowService;
    // Builds the authorization URI and exchanges the returned code for a user.
    private final EsiaCommunication esiaCommunication;
    // Supplies the scopes the chosen ESIA service requires.
    private final EsiaSystem esiaSystem;

    @Autowired
    EsiaAuthController(AuthManagerSessionContextFactory sessionManager,
            IUserManagerFacade userManagerFacade,
            Scheduler scheduler,
            ProxyUrlResolver proxyUrlResolver,
            DomainEventBus authFlowService,
            EsiaCommunication esiaCommunication,
            EsiaSystem esiaSystem) {
        this.sessionManager = sessionManager;
        this.userManagerFacade = userManagerFacade;
        this.scheduler = scheduler;
        this.proxyUrlResolver = proxyUrlResolver;
        this.authFlowService = authFlowService;
        this.esiaCommunication = esiaCommunication;
        this.esiaSystem = esiaSystem;
    }

    /**
     * Start authentication using ESIA account service.<br>
     * Stores the required scope and a fresh state in the session data and redirects the user to ESIA to get the authorization code.
     *
     * @param request Request data
     * @param session Session data
     * @param model Model data
     * @return Page that performs redirect to ESIA
     */
    @RequestMapping(path = "/auth/esia", method = RequestMethod.GET)
    public Mono<String> startEsiaLogin(ServerHttpRequest request, WebSession session, Model model) {
        // The body runs on the scheduler. An EsiaSystemError thrown anywhere in it is turned into
        // a LocalizedFailureException that carries its localized message, and other failures pass
        // through unchanged.
        return Mono.<String>fromCallable(() -> {
            AuthManagerSessionContext sessionContext = sessionManager.createContext(session);
            Map<String, ?> authData = sessionContext.getEsiaAuthData();
            // A user list id that matches no list makes orElseThrow fail, which ends the Mono with
            // that error before anything is stored.
            UUID userListId = (UUID) authData.get("user_list_id");
            String esiaServiceId = (String) authData.get("service_id");
            IUserList userList = userManagerFacade.userListLocator().findById(userListId).orElseThrow();
            IEsiaAccountServiceCapabilities esiaAccountService = findEsiaService(userList, esiaServiceId);
            List scopes = esiaSystem.requiredScopes(esiaAccountService);
            log.debug("Required scope for ESIA login: " + scopes);
            // Copies the map instead of mutating it, then writes it back whole with
            // setEsiaAuthData. Scope and state overwrite any values left from an earlier attempt
            // in the same session.
            Map<String, Object> updatedAuthData = new HashMap<>(authData);
            updatedAuthData.put(SCOPE_PARAM, scopes);
            // A fresh random state is created on each start. completeEsiaLogin rejects any return
            // whose state differs from this value, so only the latest start in a session can
            // complete.
            String state = UUID.randomUUID().toString();
            updatedAuthData.put(STATE_PARAM, state);
            sessionContext.setEsiaAuthData(updatedAuthData);
            log.debug("Starting authentication using ESIA account service: " + esiaAccountService);
            // The return address is the proxy-resolved base URL plus /auth/esia/code.
            // completeEsiaLogin builds the same string again for the code exchange.
            String currentUrl = proxyUrlResolver.resolveBaseUrl(request) + "/auth/esia/code";
            var authorizationUri = esiaCommunication
                    .buildAuthorizationUri(scopes, esiaAccountService, userListId, currentUrl, state);
            // The authorization URI reaches the view under REDIRECT_URI, and the returned name
            // selects the redirect page.
            model.addAttribute("REDIRECT_URI", authorizationUri);
            return "/authmanager/redirect.html";
        }).doOnSubscribe(t -> log.debug("Start authentication using ESIA, getting authorization code."))
        .subscribeOn(scheduler)
        .onErrorMap(EsiaSystemError.class,
                exception -> new LocalizedFailureException(exception::getLocalizedMessage));
    }

    /**
     * Complete authentication using ESIA account service.<br>
     * Gets information from ESIA and finish authentication.<br>
     * If ESIA gives no user, the ESIA authentication gets skipped.
     *
     * @param request Request data
     * @param session Session data
     * @param errorDescription Error description if authentication fails
     * @param error Error code if authentication fails
     * @param authorizationCode ESIA authorization code
     * @param state State value; one other than the state stored at the start fails the authentication
     * @return Page where user gets authorized/skipped
     */
    @RequestMapping(path = "/auth/esia/code")
    public Mono<View> completeEsiaLogin(ServerHttpRequest request, WebSession session,
            @RequestParam(name = "error_description", required = false) String errorDescription,
            @RequestParam(name = "error", required = false) String error,
            @RequestParam(name = "code", required = false) String authorizationCode,
            @RequestParam(value = "state", required = true) String state) {
        // These checks run before any Mono is built, so their AuthFailureExceptions are thrown
        // from the handler method itself instead of being signalled through the Mono. Either error
        // field alone is enough to fail, and both go into the message even when one of them is
        // null.
        if (!Strings.isNullOrEmpty(error) || !Strings.isNullOrEmpty(errorDescription)) {
            throw new AuthFailureException(() -> Messages.esia_unauthorized_0(error, errorDescription), null);
        }
        // No error and no code also fails, with the generic unauthorized message.
        if (Strings.isNullOrEmpty(authorizationCode)) {
            throw new AuthFailureException(Messages::esia_unauthorized, null);
        }
        log.debug("Got authorization code from ESIA");
        var sessionContext = sessionManager.createContext(session);
        Map<String, ?> esiaData = sessionContext.getEsiaAuthData();
        UUID userListId = (UUID) esiaData.get("user_list_id");
        String esiaServiceId = (String) esiaData.get("service_id");
        // A raw List cast: the scopes are whatever startEsiaLogin stored, and they are passed
        // unchanged to the code exchange.
        List scopes = (List) esiaData.get(SCOPE_PARAM);
        // state is a required parameter, so it is never null here. If no login was started in this
        // session, the stored state is null, equals returns false and the request fails; a
        // leftover state from an older start fails the same way.
        if (!state.equals(esiaData.get(STATE_PARAM))) {
            throw new AuthFailureException(Messages::esia_unauthorized, null);
        }
        // The three ESIA failure types, from communication, crypto and system, are each mapped to
        // AuthFailureException with their localized message. The trailing map therefore runs only
        // when the callable returns an event.
        return Mono.<AuthEvent>fromCallable(() -> {
            IUserList userList = userManagerFacade.userListLocator().findById(userListId).orElseThrow();
            IEsiaAccountServiceCapabilities esiaCapabilities = findEsiaService(userList, esiaServiceId);
            String currentUrl = proxyUrlResolver.resolveBaseUrl(request) + "/auth/esia/code";
            // An empty Optional means ESIA returned no user. It becomes a null request, which
            // finishEsiaAuth treats as a skip.
            Optional<IUser> oidcUser = esiaCommunication.exchangeCode(scopes, esiaCapabilities, userList, currentUrl, authorizationCode);
            // The identity pairs the user's name with the literal provider tag esia. The user id
            // and user list id come from the user the exchange returned, not from the session's
            // user_list_id.
            OidcAuthRequest2 authRequest = oidcUser
                    .map(it -> OidcAuthRequestBuilder.forIdentity(new Identity(it.name(), "esia"))
                            .userId(it.id())
                            .userListId(it.userList().id())
                            .userName(it.name())
                            .build())
                    .orElse(null);
            return finishEsiaAuth(sessionContext, authRequest);
        })
        .doOnSubscribe(t -> log.debug("Authentication using ESIA done."))
        .subscribeOn(scheduler)
        .onErrorMap(EsiaCommunicationException.class,
                exception -> new AuthFailureException(exception::getLocalizedMessage, null))
        .onErrorMap(EsiaCryptoException.class,
                exception -> new AuthFailureException(exception::getLocalizedMessage, null))
        .onErrorMap(EsiaSystemException.class,
                exception -> new AuthFailureException(exception::getLocalizedMessage, null))
        .map(event -> {
            // The event is applied and dispatched in map, after the scheduler work, so this step
            // is reached only on success.
            sessionContext.applyEvent(event);
            return RedirectViews.create(
                    authFlowService.dispatch(sessionContext, event),
                    request,
                    proxyUrlResolver);
        });
    }

    // Chooses the event for the exchange result. A null request gives the session's skipEsia
    // event. Otherwise a second-factor requirement carrying the ESIA entry and the OIDC request is
    // first executed on the session context, and then a new SecondFactorPrompt is returned for the
    // caller to apply and dispatch. The debug line runs before the null check, so it also logs a
    // null request.
    private AuthEvent finishEsiaAuth(AuthManagerSessionContext sessionContext, OidcAuthRequest2 authRequest) {
        log.debug("Created UserIdentity using esia: " + authRequest);
        if (authRequest == null) {
            return sessionContext.getAuthData().skipEsia();
        }
        sessionContext.executeAuthProcess(
                new SecondFactorRequired(SessionAuthEntry.ESIA_ENTRY, authRequest));
        return new SecondFactorPrompt();
    }

    // Walks the list's account services in order and returns the first enabled ESIA service whose
    // id matches the request; disabled and non-ESIA entries are skipped. For example, with a null
    // requested id, an enabled ESIA service with id "" matches, while one with id "x" is passed
    // over. With a requested id of "x", only the service whose id is "x" matches. When nothing
    // matches, it throws ServiceNotFoundException.
    private IEsiaAccountServiceCapabilities findEsiaService(
            IUserList userList,
            @Nullable String esiaServiceId) {

        for (IAccountServiceCapabilities capabilities : userList.accountServiceCapabilities()) {
            IAccountServiceType accountServiceType = capabilities.accountServiceType();
            if (accountServiceType.serviceType() != AccountServiceType.ESIA || !capabilities.isEnabled()) {
                continue;
            }

            // Account service could have empty string as `serviceId`.
            // ESIA service should be found if it's a default one and `serviceId` is empty
            // or if `serviceId` parameter's value is equals to service's `serviceId`.
            boolean foundEsia = (Strings.isNullOrEmpty(esiaServiceId) && Strings.isNullOrEmpty(accountServiceType.serviceId()))
                    || Objects.equals(esiaServiceId, accountServiceType.serviceId());
            if (foundEsia) {
                return (IEsiaAccountServiceCapabilities) capabilities;
            }
        }
        throw new ServiceNotFoundException(() -> "Enabled ESIA service not found.");
    }
}
// CSON: IllegalCatch
// CSON: IllegalThrows
// CSON: ClassFanOutComplexity
