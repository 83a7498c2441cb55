/*
 * Closes the second-factor stage and picks what follows. The event is applied, and the session
 * must then report the second factor completed. A non-default auth method goes straight to
 * completeAuthentication with the stored OIDC request. For the default method, the user named in
 * that request is loaded. If that user must change the password, the session's user mappings are
 * cleared and the browser is redirected to the change page. Otherwise authentication is finished
 * with the account's active state and the remember-me choice. Every fact produced is applied
 * before it is dispatched.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest2;
import com.e1c.g5rt.server.authmanager.domain.AuthStep;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.auth.AuthMethod;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorCompletedEvent;
import com.e1c.g5rt.server.authmanager.domain.session.SessionAuthEntry;
import com.e1c.g5rt.server.authmanager.domain.session.SessionData;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AuthManager.SecondFactorCompletedEventHandler")
public final class SecondFactorCompletedEventHandler
        implements DomainEventHandler {
    private final DomainEventBus resultDispatcher;
    private final IUserManagerFacade userManagerFacade;

    @Autowired
    public SecondFactorCompletedEventHandler(final DomainEventBus resultDispatcher,
                                             final IUserManagerFacade userManagerFacade) {
        this.resultDispatcher = resultDispatcher;
        this.userManagerFacade = userManagerFacade;
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        return handleSecondFactorCompleted(context, (SecondFactorCompletedEvent) event);
    }

    public HttpResponseBase handleSecondFactorCompleted(AuthManagerSessionContext context,
                                                        SecondFactorCompletedEvent event) {
        // Применяем событие.

        context.applyEvent(event);

        // If completion is not set, IllegalStateException is thrown and no response object is
        // produced.
        if (!context.getAuthProcessData().isSecondFactorCompleted())
            throw new IllegalStateException(
                    "Change password is not available until 2fa phase completed.");

        // The stored request supplies the user id and user list id that findUser uses on the
        // default-method path.
        final OidcAuthRequest2 authRequest = context.getAuthProcessData().oidcAuthRequest();

        // Если это была аутентификация не по стандартному методу,
        // то нужно сразу перейти дальше, без проверки смены пароля.
        if (isNotDefaultMethod(context.getAuthProcessData().authMethod())) {
            // On this path the password-change requirement, the remember-me choice and the account
            // state are never consulted.
            final AuthEvent complete = context.getAuthData().completeAuthentication(authRequest);
            context.applyEvent(complete);
            return resultDispatcher.dispatch(context, complete);
        }

        // 2fa завершен и нужно ли сменить пароль сейчас или нет?
        final IUser user = findUser(authRequest);

        if (user.localAccount().passwordAuthentication().changeRequired()) {

            // The step passes the UserKey through unchanged and alters only the session data.
            final AuthStep<SessionData, UserKey> clearUserMappingStep
                    = new AuthStep<SessionData, UserKey>() {
                @Override
                public UserKey result(@Nullable final UserKey userKey) {
                    return userKey;
                }

                @Override
                public SessionData apply(final UserKey userKey, final SessionData sessionData) {
                    // An empty mapping set drops the first factor passed so far; the user stays.
                    // The UserKey passes through unchanged.
                    return sessionData.withUserMappings(Set.of()).requirePasswordChange();
                }
            };

            // Running the step replaces the session data; this branch applies and dispatches no
            // fact.
            context.executeAuthProcess(clearUserMappingStep);

            // Генерим редирект на старницу смены пароля.
            return new RedirectResponse("/login/password/change");
        }

        final boolean rememberMe = context.getAuthProcessData().isRememberMe();
        final boolean accountActive = user.localAccount().isActive();

        // The first argument is the inverse of the active flag. For example, an inactive account
        // with remember-me on calls finishAuthentication(true, true).
        final AuthEvent fact = context.getAuthData().finishAuthentication(!accountActive, rememberMe);
        context.applyEvent(fact);
        return resultDispatcher.dispatch(context, fact);
    }

    /**
     * Return true если AuthMethod не является SessionAuthEntry.DEFAULT_METHOD
     */
    private boolean isNotDefaultMethod(final AuthMethod method) {
        // The comparison ignores case, so a method string that differs from DEFAULT_METHOD only in
        // letter case counts as default. A null method string counts as not default.
        return !SessionAuthEntry.DEFAULT_METHOD.equalsIgnoreCase(method
                .method());
    }

    private IUser findUser(final OidcAuthRequest2 authRequest) {
        // orElseThrow with no argument throws NoSuchElementException when no user matches the
        // request's ids.
        return userManagerFacade.userLocator()
                .findById(authRequest.userId(), authRequest.userListId())
                .orElseThrow();
    }
}
