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

/**
 * Decides whether the user must pass a second factor. If required, it redirects to the SMS or mail
 * page. Otherwise it marks the factor complete and dispatches SecondFactorCompletedEvent.
 */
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
    public HttpResponseBase handle(AuthManagerSessionContext s, AuthEvent e) {
        return handleSecondFactorStarted(s, (SecondFactorPrompt) e);
    }

    public HttpResponseBase handleSecondFactorStarted(AuthManagerSessionContext s,
                                                      SecondFactorPrompt ev) {
        final OidcAuthRequest2 oidcAuthRequest = s.getAuthProcessData().oidcAuthRequest();
        // Requests that skip the second factor go on without loading the user or reading the
        // session settings.
        if (oidcAuthRequest.skipsSecondFactor()) {
            return continueToSecondFactor(s);
        }

        final AuthMethod authMethod = s.getAuthProcessData().authMethod();
        // Empty settings mean the settings do not require a second factor. Non-empty settings
        // without an entry for this method throw SecondFactorFailure.
        final boolean secondFactorResult = findSecondFactorResult(s.getAuthProcessData().authSettings().entries(), authMethod);

        final IUser iuser = findUser(oidcAuthRequest);
        // useAlways on the user forces the second factor even when the method's setting does not.
        final boolean secondFactorRequired = secondFactorResult || iuser.secondFactorAuthentication().isUseAlways();
        // A local account that exists but is inactive skips the second factor. A user with no
        // local account does not skip it.
        if (!isLocalAccountDisabled(iuser) && secondFactorRequired) {
            // Перенаправляем на страницу выбранного второго фактора.
            String location = UriComponentsBuilder
                    .fromPath(routeFor(
                            s.executeAuthProcess(secondFactorRouter.chooseSecondFactor(iuser))))
                    .build()
                    .toUri()
                    .toASCIIString();
            return new RedirectResponse(location);
        } else {
            return continueToSecondFactor(s);
        }
    }

    private HttpResponseBase continueToSecondFactor(AuthManagerSessionContext s) {
        // The session is marked second-factor-completed before dispatch, because the completed
        // handler rejects a session without that mark.
        s.executeAuthProcess(createSessionCleanupTransform());
        SecondFactorCompletedEvent completed = new SecondFactorCompletedEvent(s.getAuthProcessData().authMethod());
        return resultDispatcher.dispatch(s, completed);
    }

    private boolean isLocalAccountDisabled(final IUser iuser) {
        if (iuser.localAccount() == null) {
            return false;
        }
        return !iuser.localAccount().isActive();
    }

    private static final Logger log = LoggerFactory.getLogger(SecondFactorStartedEventHandler.class);

    private boolean findSecondFactorResult(final List<SessionAuthEntry> sae,
                                           final AuthMethod m) {
        if (sae.isEmpty()) {
            return false;
        }

        // Both the method and the service id must match, ignoring case. If several entries match,
        // the first one wins.
        return sae.stream().filter(m1 -> m1.method.equalsIgnoreCase(m
                        .method()))
                .filter(m2 -> m2.serviceId.equalsIgnoreCase(m
                        .serviceId()))
                .findFirst()
                .map(m3 -> m3.secondFactorRequired)
                .orElseThrow(() -> {
                    String s = "Процесс аутентификации не должен был начаться," +
                            " поскольку был использован запрещенный способ входа в приложение " + m;

                    log.info(s);
                    return new SecondFactorFailure();
                });
    }

    private String routeFor(SecondFactorType type) {
        if (type == SecondFactorType.SMS) {
            return "/2fa/sms";
        }
        if (type == SecondFactorType.EMAIL) {
            return "/2fa/mail";
        }

        // Any type other than SMS or EMAIL stops the flow here.
        throw new IllegalStateException("No page route found for SecondFactorType=" + type);
    }

    private IUser findUser(final OidcAuthRequest2 o2r) {
        return userManagerFacade.userLocator()
                .findById(o2r.userId(), o2r.userListId())
                .orElseThrow();
    }

    private AuthStep<SessionData, Object> createSessionCleanupTransform() {
        return new AuthStep<SessionData, Object>() {
            @Override
            public SessionData apply(final Object r, final SessionData c) {
                return c.withSecondFactorCompleted();
            }

            @Override
            public HttpResponseBase result(final UserKey a) {
                return null;
            }
        };
    }
}
