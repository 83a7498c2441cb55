/*
 * Drives the second-factor step of a browser login, using a session context built from the
 * WebSession on each request. Each endpoint works the same way. If the session's authentication is
 * already completed, it redirects to the stored target. Otherwise it runs its own work in a lazy
 * callable subscribed on the injected scheduler. Submitting a code checks it through the router,
 * advances the auth process and dispatches a completion event, and the dispatch result becomes the
 * redirect. Resending asks the router to send a new code, and restarting resets the session and
 * redirects to the OIDC request's restart URI.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.controllers;

import com.e1c.g5rt.server.authmanager.app.internal.secondfactor.SecondFactorRouter;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.auth.SessionResetStep;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorCompletedEvent;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorException;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorPassed;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.IMessageList;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.SecondFactorRequest;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContextFactory;
import com.e1c.g5rt.server.webflux.support.failures.mapping.FailureMappings;
import com.e1c.g5rt.server.webflux.support.proxy.ProxyUrlResolver;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.reactive.result.view.RedirectView;
import org.springframework.web.reactive.result.view.View;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebSession;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Controller(value = "AuthManager.SecondFactorController")
final class SecondFactorController {

  private final IUserManagerFacade userManagerFacade;
  private final DomainEventBus secondFactorFlow;
  private final ProxyUrlResolver proxyHandler;
  private final AuthManagerSessionContextFactory authSessionManager;
  private final Scheduler scheduler;
  private final SecondFactorRouter secondFactorService;

  @Autowired
  SecondFactorController(
      IUserManagerFacade userManagerFacade,
      DomainEventBus secondFactorFlow,
      ProxyUrlResolver proxyHandler,
      AuthManagerSessionContextFactory authSessionManager,
      Scheduler scheduler,
      SecondFactorRouter secondFactorService) {
    this.userManagerFacade = userManagerFacade;
    this.secondFactorFlow = secondFactorFlow;
    this.proxyHandler = proxyHandler;
    this.authSessionManager = authSessionManager;
    this.scheduler = scheduler;
    this.secondFactorService = secondFactorService;
  }

  @RequestMapping(path = "/auth/2fa/code", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
  public Mono<View> submitCode(ServerWebExchange exchange, WebSession session, @RequestBody SecondFactorRequest request) {
    // The context is built before the reactive chain, so this call runs on the calling thread, not
    // on the scheduler.
    AuthManagerSessionContext authSession = authSessionManager.createContext(session);

    // buildCurrentView is evaluated immediately, so the completion check happens at assembly time.
    // The callable runs only when that Mono is empty, meaning auth is not yet completed, and
    // subscribeOn moves the callable's synchronous lookups onto the injected scheduler.
    return buildCurrentView(authSession, exchange)
        .switchIfEmpty(Mono.fromCallable(() -> {
          UserKey userKey = authSession.getAuthProcessData().getUserKey();
          // With no user key, the auth process is reset before the request fails with the
          // session-not-found status, so the reset is recorded even though the request errors.
          if (userKey == null) {
            authSession.executeAuthProcess(new SessionResetStep());
            throw new ResponseStatusException(
                FailureMappings.SESSION_NOT_FOUND.getStatus(),
                IMessageList.Messages.session_is_not_found_expired_or_annulled());
          }
          // orElseThrow with no argument throws NoSuchElementException if no user matches the key.
          IUser user = userManagerFacade.userLocator().findById(userKey.getUserId(), userKey.getUserListId()).orElseThrow();
          String code = request.getSecondFactorCode();
          try {
            // The event returned by checkCode is applied to the session before SecondFactorPassed
            // runs. A SecondFactorException from either call resets the auth process and is then
            // rethrown unchanged.
            authSession.applyEvent(secondFactorService.checkCode(user, code));
            authSession.executeAuthProcess(new SecondFactorPassed());
          } catch (SecondFactorException exception) {
            authSession.executeAuthProcess(new SessionResetStep());
            throw exception;
          }

          // The method is read only after SecondFactorPassed has run and is carried in the
          // completion event.
          SecondFactorCompletedEvent nextEvent = new SecondFactorCompletedEvent(
              authSession.getAuthProcessData().getSecondFactorInfo().getMethod());
          // The bus's dispatch result, the original request and the proxy resolver together
          // produce the final redirect view.
          return RedirectViews.create(secondFactorFlow.dispatch(authSession, nextEvent), exchange.getRequest(), proxyHandler);
        }))
        .subscribeOn(scheduler);
  }

  @RequestMapping(path = "/auth/2fa/code/resend", method = RequestMethod.POST)
  @ResponseBody
  public Mono<Void> resendCode(WebSession session) {
    AuthManagerSessionContext authSession = authSessionManager.createContext(session);

    // The callable returns null, which makes the Mono empty. then() turns that into a plain
    // completion, so the response has no body.
    return Mono.<Void>fromCallable(() -> {
      UserKey userKey = authSession.getAuthProcessData().getUserKey();
      // Unlike submitCode, a missing user key here fails without running SessionResetStep.
      if (userKey == null) {
        throw new ResponseStatusException(
            FailureMappings.SESSION_NOT_FOUND.getStatus(),
            IMessageList.Messages.session_is_not_found_expired_or_annulled());
      }
      IUser user = userManagerFacade.userLocator().findById(userKey.getUserId(), userKey.getUserListId()).orElseThrow();
      // The event returned by sendCode is applied to the session, so the session records the new
      // send.
      authSession.applyEvent(secondFactorService.sendCode(user));
      return null;
    }).then().subscribeOn(scheduler);
  }

  @RequestMapping(path = "/auth/restart", method = RequestMethod.GET)
  public Mono<View> restart(WebSession session, ServerWebExchange exchange) {
    AuthManagerSessionContext authSession = authSessionManager.createContext(session);

    // As in submitCode, a completed auth short-circuits to the stored redirect target, and the
    // reset and restart happen only otherwise.
    return buildCurrentView(authSession, exchange)
        .switchIfEmpty(Mono.fromCallable(() -> {
          final String restartUrl = getRestartUrl(authSession);
          return new RedirectView(restartUrl);
        }))
        .subscribeOn(scheduler);
  }

  private String getRestartUrl(AuthManagerSessionContext authSession) {
    // The restart URI is read before SessionResetStep runs, so it comes from the auth data as it
    // stood before the reset.
    URI uri = authSession.getAuthProcessData().oidcAuthRequest().getRestartUri();
    authSession.executeAuthProcess(new SessionResetStep());
    // toASCIIString percent-encodes any non-ASCII characters, so the result can be used directly
    // as a redirect target.
    return uri.toASCIIString();
  }

  private Mono<View> buildCurrentView(AuthManagerSessionContext authSession, ServerWebExchange exchange) {
    // Returning an empty Mono is the signal that lets callers fall through to switchIfEmpty. A
    // completed auth maps to a redirect to the stored redirect target.
    if (!authSession.getAuthData().isCompleted()) {
      return Mono.empty();
    }

    return Mono.just(RedirectViews.create(
        new RedirectResponse(authSession.getAuthData().getRedirectTarget(), false),
        exchange.getRequest(),
        proxyHandler));
  }
}
