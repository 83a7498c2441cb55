/*
 * Decides whether a second factor is needed and where to send the user. If the OIDC request skips
 * the stage, nothing else is checked. Otherwise a second factor is required when the settings
 * entry for the session's auth method says so, or when the user has always-use set. Such a user is
 * redirected to the SMS or email page, with the type chosen by the router, unless the local
 * account is inactive. Every other path marks the second factor completed in the session and
 * dispatches a SecondFactorCompletedEvent.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest2;
import com.e1c.g5rt.server.authmanager.app.internal.secondfactor.SecondFactorRouter;
import com.e1c.g5rt.server.authmanager.domain.AuthStep;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.auth.AuthMethod;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorCompletedEvent;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorFailure;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorPrompt;
import com.e1c.g5rt.server.authmanager.domain.session.SessionAuthEntry;
import com.e1c.g5rt.server.authmanager.domain.session.SessionData;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;
import com.e1c.g5rt.usermanager.api.SecondFactorType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@Component("AuthManager.SecondFactorStartedEventHandler")
public final class SecondFactorStartedEventHandler
        implements DomainEventHandler {
    private final DomainEventBus resultDispatcher;
    private final IUserManagerFacade userManagerFacade;
    private final SecondFactorRouter secondFactorRouter;

    @Autowired
    public SecondFactorStartedEventHandler(
            final DomainEventBus resultDispatcher,
            final IUserManagerFacade userManagerFacade, final SecondFactorRouter secondFactorRouter
    ) {
        this.resultDispatcher = resultDispatcher;
        this.userManagerFacade = userManagerFacade;
        this.secondFactorRouter = secondFactorRouter;
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        return handleSecondFactorStarted(context, (SecondFactorPrompt) event);
    }

    public HttpResponseBase handleSecondFactorStarted(AuthManagerSessionContext context,
                                                      SecondFactorPrompt event) {
        final OidcAuthRequest2 oidcAuthRequest = context.getAuthProcessData().oidcAuthRequest();
        // Skipping happens before any user lookup, so neither the settings nor the user are
        // checked on this path.
        if (oidcAuthRequest.skipsSecondFactor()) {
            return continueToSecondFactor(context);
        }

        final AuthMethod authMethod = context.getAuthProcessData().authMethod();
        // This call throws SecondFactorFailure when the settings hold entries but none matches the
        // current method.
        final boolean secondFactorResult = findSecondFactorResult(context.getAuthProcessData().authSettings().entries(), authMethod);

        final IUser user = findUser(oidcAuthRequest);
        // Either source is enough. For example, settings giving false with the user's useAlways
        // set to true still require a second factor.
        final boolean secondFactorRequired = secondFactorResult || user.secondFactorAuthentication().isUseAlways();
        // A user without a local account is not treated as disabled and can still be redirected.
        // An inactive local account skips the second factor entirely.
        if (!isLocalAccountDisabled(user) && secondFactorRequired) {
            // Перенаправляем на страницу выбранного второго фактора.
            String location = UriComponentsBuilder
                    .fromPath(routeFor(
                            context.executeAuthProcess(secondFactorRouter.chooseSecondFactor(user))))
                    .build()
                    .toUri()
                    .toASCIIString();
            // The router's choice runs through executeAuthProcess, so its step can update the
            // session. The location is only the route path, encoded as ASCII, with no host or
            // query.
            return new RedirectResponse(location);
        } else {
            return continueToSecondFactor(context);
        }
    }

    private HttpResponseBase continueToSecondFactor(AuthManagerSessionContext context) {
        // The session is marked completed before the event is dispatched;
        // SecondFactorCompletedEventHandler throws when isSecondFactorCompleted is false.
        context.executeAuthProcess(createSessionCleanupTransform());
        // The event carries the auth method currently stored in the session's process data.
        SecondFactorCompletedEvent completed = new SecondFactorCompletedEvent(context.getAuthProcessData().authMethod());
        return resultDispatcher.dispatch(context, completed);
    }

    private boolean isLocalAccountDisabled(final IUser user) {
        if (user.localAccount() == null) {
            return false;
        }
        return !user.localAccount().isActive();
    }

    private static final Logger log = LoggerFactory.getLogger(SecondFactorStartedEventHandler.class);

    private boolean findSecondFactorResult(final List<SessionAuthEntry> entries,
                                           final AuthMethod method) {
        // An empty list means the settings require no second factor, instead of raising the
        // failure that an unmatched non-empty list raises.
        if (entries.isEmpty()) {
            return false;
        }

        // An entry must match both the method and the service id, ignoring case, and the first
        // match wins among duplicates. A null serviceId on the method never matches.
        return entries.stream().filter(entry -> entry.method.equalsIgnoreCase(method
                        .method()))
                .filter(entry -> entry.serviceId.equalsIgnoreCase(method
                        .serviceId()))
                .findFirst()
                .map(entry -> entry.secondFactorRequired)
                .orElseThrow(() -> {
                    // Reaching this point means the login method is absent from the allowed
                    // settings, so the method is logged at info level and SecondFactorFailure is
                    // thrown.
                    log.info("Процесс аутентификации не должен был начаться," +
                            " поскольку был использован запрещенный способ входа в приложение " + method);
                    return new SecondFactorFailure();
                });
    }

    private String routeFor(SecondFactorType type) {
        // Only SMS and EMAIL have pages; any other type, including null, ends in
        // IllegalStateException.
        if (type == SecondFactorType.SMS) {
            return "/2fa/sms";
        }
        if (type == SecondFactorType.EMAIL) {
            return "/2fa/mail";
        }

        throw new IllegalStateException("No page route found for SecondFactorType=" + type);
    }

    private IUser findUser(final OidcAuthRequest2 authRequest) {
        // Throws NoSuchElementException when the request's user id and user list id match no user.
        return userManagerFacade.userLocator()
                .findById(authRequest.userId(), authRequest.userListId())
                .orElseThrow();
    }

    private AuthStep<SessionData, Object> createSessionCleanupTransform() {
        return new AuthStep<SessionData, Object>() {
            @Override
            public SessionData apply(final Object result, final SessionData sessionData) {
                // The step result is ignored, and the session is only marked second-factor
                // completed.
                return sessionData.withSecondFactorCompleted();
            }

            @Override
            public HttpResponseBase result(final UserKey userKey) {
                // The step has no value, so its result is always null whatever user key is given.
                return null;
            }
        };
    }
}
