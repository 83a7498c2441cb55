/*
 * Runs the Negotiate/NTLM sign-in across two requests. The first reads the Authorization header,
 * lets the session's auth data process it through the NegotiateService, applies and dispatches the
 * resulting event, then renders a redirect page that points at the continue URL. The second runs a
 * SecondFactorRequired step tagged NEGOTIATE with the session's stored auth request, then
 * dispatches a SecondFactorPrompt whose result becomes the browser redirect. Both requests see
 * each other's effects through the WebSession-backed context.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.controllers;

import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest2;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.negotiate.NegotiateRequest;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorPrompt;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorRequired;
import com.e1c.g5rt.server.authmanager.domain.session.SessionAuthEntry;
import com.e1c.g5rt.server.authmanager.negotiate.NegotiateService;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContextFactory;
import com.e1c.g5rt.server.webflux.support.proxy.ProxyUrlResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.reactive.result.view.View;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebSession;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 * Контроллер, отвечающий за вход в систему с помощью протоколов Negotiate и NTLM.
 *
 */
@Controller("AuthManager.NegotiateController")
public final class NegotiateController {

    private static final Logger LOG = LoggerFactory.getLogger(NegotiateController.class);

    private final NegotiateService negotiateService;
    private final DomainEventBus authFlow;
    private final ProxyUrlResolver proxyHelper;
    private final AuthManagerSessionContextFactory sessionStore;
    private final Scheduler scheduler;

    @Autowired
    public NegotiateController(
            NegotiateService negotiateService,
            DomainEventBus authFlow,
            ProxyUrlResolver proxyHelper,
            AuthManagerSessionContextFactory sessionStore,
            Scheduler scheduler) {
        this.negotiateService = negotiateService;
        this.authFlow = authFlow;
        this.proxyHelper = proxyHelper;
        this.sessionStore = sessionStore;
        this.scheduler = scheduler;
    }

    /**
     * Обрабатывает входящий запрос на Negotiate или NTLM-аутентификацию.
     *
     * @param model   модель приложения
     * @param session сессия
     * @return представление (перенаправление бразуера на другую страницу)
     */
    @RequestMapping(path = "/auth/negotiate", method = RequestMethod.GET)
    public Mono<String> negotiate(ServerWebExchange exchange, Model model, WebSession session) {
        LOG.debug("Handle request on Negotiate or NTLM protocol.");

        return Mono
                .fromCallable(() -> {
                    AuthManagerSessionContext context = sessionStore.createContext(session);

                    // getFirst returns null when no Authorization header is sent, and that null is
                    // passed to fromHeader as it is.
                    String negotiateToken = exchange.getRequest()
                            .getHeaders()
                            .getFirst("Authorization");

                    NegotiateRequest negotiateRequest = NegotiateRequest.fromHeader(negotiateToken);
                    // negotiate hands the parsed request to the service and returns an event,
                    // which is applied to the context before it is dispatched.
                    AuthEvent domainEvent = context.getAuthData().negotiate(negotiateService, negotiateRequest);
                    context.applyEvent(domainEvent);

                    // The dispatch result is not used, so this request always answers with the
                    // redirect page.
                    authFlow.dispatch(context, domainEvent);

                    // Gives the page the absolute continue URL, which is the base URL plus
                    // "/auth/negotiate/continue".
                    model.addAttribute(
                            "REDIRECT_URI",
                            proxyHelper.resolveBaseUrl(exchange.getRequest()) + "/auth/negotiate/continue"
                    );

                    // Returns a view name rather than a View, so the template is rendered with the
                    // model attribute set above.
                    return "/authmanager/redirect.html";
                })
                .subscribeOn(scheduler);
    }

    /**
     * Вызывается после страницы перенаправления Negotiate-аутентификации и делает редирект браузера в приложение.
     *
     * @return представление (перенаправление браузера)
     */
    @RequestMapping(path = "/auth/negotiate/continue", method = RequestMethod.GET)
    public Mono<View> continueNegotiate(ServerWebExchange exchange, WebSession session) {
        LOG.debug("Redirect to application after success Windows-authentication.");

        return Mono.fromCallable(() -> {
            AuthManagerSessionContext context = sessionStore.createContext(session);

            // Runs before the dispatch below, so the SecondFactorPrompt is dispatched on a context
            // that already carries the SecondFactorRequired step.
            addAuthenticationEvent(context);

            return RedirectViews.create(
                    authFlow.dispatch(context, new SecondFactorPrompt()),
                    exchange.getRequest(),
                    proxyHelper
            );
        }).subscribeOn(scheduler);
    }

    /**
     * Reads the auth request saved in the session's auth data and runs a SecondFactorRequired step
     * with the NEGOTIATE entry.
     */
    private void addAuthenticationEvent(AuthManagerSessionContext context) {
        OidcAuthRequest2 authRequest = context.getAuthData().getAuthRequest();
        context.executeAuthProcess(new SecondFactorRequired(SessionAuthEntry.NEGOTIATE, authRequest));
    }
}
