/*
 * Serves the account-activation endpoints under /auth/activate, keeping all progress in a session
 * context rebuilt from the WebSession on every request rather than in this controller. Codes are
 * sent by activate or retry and checked by verify; each of these calls the confirmation service
 * and applies the event it returns to the session. loadSettings reports the contact fields that
 * can receive a code and whether a password is still needed. complete records an
 * AccountCreatedEvent for the user, and nextStep turns the session's activation event into a
 * redirect. Every handler subscribes on the injected scheduler.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.controllers;

import com.e1c.g5rt.appengine.core.variant.shared.identity.Identity;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequestBuilder;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest2;
import com.e1c.g5rt.server.authmanager.app.api.confirmation.ConfirmationService;
import com.e1c.g5rt.server.authmanager.domain.AuthStep;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.account.AccountCreatedEvent;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationCode;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ConfirmationCode;
import com.e1c.g5rt.server.authmanager.domain.login.EmailAddress;
import com.e1c.g5rt.server.authmanager.domain.login.LoginName;
import com.e1c.g5rt.server.authmanager.domain.login.PhoneNumber;
import com.e1c.g5rt.server.authmanager.domain.session.SessionData;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.AuthOptions;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.FieldActivationMapper;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.FieldCodeRequest;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.localaccount.FieldTypeRequest;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContextFactory;
import com.e1c.g5rt.server.webflux.support.proxy.ProxyUrlResolver;
import com.e1c.g5rt.usermanager.api.IUserManagerUserLocator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.reactive.result.view.View;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebSession;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Controller("AuthManager.ActivationController")
public final class ActivationController {

    /**
     * Builds a per-request context over the WebSession; each handler creates its own, so nothing
     * is cached between calls here.
     */
    private final AuthManagerSessionContextFactory sessions;
    /**
     * Every handler subscribes on this scheduler, so user lookups and service calls run off the
     * caller's thread.
     */
    private final Scheduler scheduler;
    private final ConfirmationService confirmations;
    private final IUserManagerUserLocator userLocator;
    /**
     * Maps the activation event produced in nextStep to an HTTP response that is then turned into
     * a redirect.
     */
    private final DomainEventBus authFlow;
    private final ProxyUrlResolver urlResolver;

    @Autowired
    ActivationController(AuthManagerSessionContextFactory sessionFactory, Scheduler scheduler,
            ConfirmationService confirmations, IUserManagerUserLocator userLocator,
            DomainEventBus authFlow, ProxyUrlResolver urlResolver) {
        this.sessions = sessionFactory;
        this.scheduler = scheduler;
        this.confirmations = confirmations;
        this.userLocator = userLocator;
        this.authFlow = authFlow;
        this.urlResolver = urlResolver;
    }

    /**
     * Sends a confirmation code to the contact field named in the body; an empty body completes
     * without sending anything.
     */
    @RequestMapping(path = "/auth/activate", method = RequestMethod.POST)
    public @ResponseBody
    Mono<Void> activate(WebSession session, @RequestBody Mono<FieldTypeRequest> mono) {
        // The code is sent as a side effect inside map; then() discards the mapped value and
        // completes once the body has been handled.
        return mono.map((body) -> {
            var activationType = FieldActivationMapper.toActivationType(body.getFieldType());
            sendCode(sessions.createContext(session), activationType);
            return Mono.<Void>empty();
        }).then().subscribeOn(scheduler);
    }

    /**
     * Returns whether a password still has to be set, plus each contact field that can receive an
     * activation code with its value and status.
     */
    @RequestMapping(path = "/auth/activate/settings", method = RequestMethod.GET)
    public @ResponseBody
    Mono<AuthOptions> loadSettings(WebSession session) {
        return Mono.fromCallable(() -> {
            var context = sessions.createContext(session);
            var userKey = context.getAuthProcessData().getUserKey();
            // The user comes from the auth process data in the session; if none matches,
            // orElseThrow fails the returned Mono.
            var user = userLocator.findById(userKey.getUserId(), userKey.getUserListId()).orElseThrow();
            var local = user.localAccount();
            // True when the local account cannot yet authenticate by password, so the response
            // reports a password as required.
            var passwordRequired = !local.passwordAuthentication().canAuthenticate();
            // Options are computed through the session's auth process, then each is mapped to a
            // contact method, value and status for the response.
            var options = context.executeAuthProcess(confirmations.getActivationOptions());
            return new AuthOptions(passwordRequired,
                    options.stream()
                            .map((o) -> new AuthOptions.FieldOption(
                                    FieldActivationMapper.toContactMethod(o.getType()),
                                    o.getValue(),
                                    o.getStatus()
                            ))
                            .toArray(AuthOptions.FieldOption[]::new)
            );
        }).subscribeOn(scheduler);
    }

    /**
     * Asks the session's auth data for the event that activates this account and redirects to
     * wherever the dispatched response points.
     */
    @RequestMapping(path = "/auth/activate/next", method = RequestMethod.GET)
    public Mono<View> nextStep(ServerWebExchange exchange,
            WebSession session) {
        return Mono.fromCallable(() -> {
            var context = sessions.createContext(session);
            var userKey = context.getAuthProcessData().getUserKey();
            var user = userLocator.findById(userKey.getUserId(), userKey.getUserListId()).orElseThrow();
            var local = user.localAccount();

            // A missing phone or email stays null instead of being wrapped, so only contacts
            // present on the local account are passed on.
            var nextEvent = context.getAuthData().activateAccount(userKey,
                    LoginName.of(local.login()),
                    local.telephone() == null ? null : PhoneNumber.of(local.telephone()),
                    local.email() == null ? null : EmailAddress.of(local.email()));
            // The event is applied to the session before dispatch; the dispatcher's response must
            // be a redirect or RedirectViews throws.
            context.applyEvent(nextEvent);
            var response = authFlow.dispatch(context, nextEvent);
            return RedirectViews.create(response, exchange.getRequest(), urlResolver);
        }).subscribeOn(scheduler);
    }

    /**
     * Checks a code the user entered for the given field; only JSON bodies are accepted, and the
     * resulting event is recorded in the session.
     */
    @RequestMapping(path = "/auth/activate/verify",
            method = RequestMethod.POST,
            consumes = {MediaType.APPLICATION_JSON_VALUE})
    public @ResponseBody
    Mono<Void> verify(WebSession session, @RequestBody Mono<FieldCodeRequest> mono) {
        return mono.map((body) -> {
            var context = sessions.createContext(session);
            var code = body.getCode();
            var activationType = FieldActivationMapper.toActivationType(body.getFieldType());
            context.applyEvent(confirmations.verifyCode(activationType, code));
            return Mono.<Void>empty();
        }).then().subscribeOn(scheduler);
    }

    /**
     * Completes activation first, then, inside the auth process, builds an OIDC request for the
     * user's local login and records an AccountCreatedEvent.
     */
    @RequestMapping(path = "/auth/activate/complete",
            method = RequestMethod.POST)
    public @ResponseBody
    Mono<Void> complete(WebSession session) {
        return Mono.fromCallable(() -> {
            var context = sessions.createContext(session);
            context.applyEvent(confirmations.completeActivation());

            // The step receives the UserKey from the auth process and produces nothing, hence the
            // Void type and the null result.
            context.executeAuthProcess(new AuthStep<SessionData, Void>() {
                @Override
                public Void result(UserKey userKey) {
                    var user = userLocator.findById(userKey.getUserId(), userKey.getUserListId()).orElseThrow();
                    var local = user.localAccount();
                    // The identity is the local login under the "local" provider, and the request
                    // carries the user's id, user list id and name.
                    OidcAuthRequest2 auth = OidcAuthRequestBuilder.forIdentity(
                            new Identity(local.login(), "local"))
                            .userId(user.id())
                            .userListId(user.userList().id())
                            .userName(user.name())
                            .build();
                    context.applyEvent(new AccountCreatedEvent(UserKey.of(user.id(), user.userList().id()), auth));
                    return null;
                }
            });
            return Mono.<Void>empty();
        }).then().subscribeOn(scheduler);
    }

    /**
     * Behaves like activate; each call generates and sends a fresh code rather than resending the
     * earlier one.
     */
    @RequestMapping(path = "/auth/activate/retry",
            method = RequestMethod.POST)
    public @ResponseBody
    Mono<Void> retry(WebSession session, @RequestBody Mono<FieldTypeRequest> mono) {
        return mono.map((body) -> {
            var activationType = FieldActivationMapper.toActivationType(body.getFieldType());
            sendCode(sessions.createContext(session), activationType);
            return Mono.<Void>empty();
        }).then().subscribeOn(scheduler);
    }

    /**
     * Shared by activate and retry: generates a new confirmation code and records the event
     * returned by the service in the session.
     */
    private void sendCode(AuthManagerSessionContext context, ActivationCode type) {
        var code = ConfirmationCode.generate(4);
        context.applyEvent(confirmations.sendCode(type, code));
    }
}
