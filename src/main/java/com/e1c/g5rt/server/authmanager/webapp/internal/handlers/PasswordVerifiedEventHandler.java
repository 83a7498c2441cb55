/*
 * Continues a successful password check. The event is applied, then two auth steps run in order:
 * first one that resets the session data when the event requests it, then
 * PasswordVerifiedAuthEvent. Finally a new SecondFactorPrompt is dispatched, so the second-factor
 * stage produces the HTTP response. The reset runs first, so the verified step works on the
 * session as the reset left it.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.AuthStep;
import com.e1c.g5rt.server.authmanager.domain.auth.PasswordVerifiedAuthEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.login.PasswordVerifiedEvent;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorPrompt;
import com.e1c.g5rt.server.authmanager.domain.session.SessionData;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AuthManager.PasswordVerifiedEventHandler")
public final class PasswordVerifiedEventHandler
        implements DomainEventHandler {
    private final DomainEventBus resultDispatcher;

    @Autowired
    public PasswordVerifiedEventHandler(final DomainEventBus resultDispatcher) {
        this.resultDispatcher = resultDispatcher;
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        return handlePasswordVerified(context, (PasswordVerifiedEvent) event);
    }

    public HttpResponseBase handlePasswordVerified(AuthManagerSessionContext context,
                                                   PasswordVerifiedEvent event) {
        // The event is applied before any step runs, so both steps see the session with this event
        // already recorded.
        context.applyEvent(event);

        // The flag comes from the event. For example, true makes the step return
        // sessionData.reset(), while false passes the session through untouched.
        final AuthStep<SessionData, Void> clearSessionStep = createSessionTransform(event.shouldResetSession());
        context.executeAuthProcess(clearSessionStep);

        // This step yields a UserKey, unlike the reset step before it, which yields no value.
        final AuthStep<SessionData, UserKey> passwordVerifiedStep = new PasswordVerifiedAuthEvent();
        context.executeAuthProcess(passwordVerifiedStep);

        // The prompt is dispatched rather than answered here, so the handler for
        // SecondFactorPrompt decides the response.
        return resultDispatcher.dispatch(context, new SecondFactorPrompt());
    }

    /**
     * A step with no result value. The session is replaced by sessionData.reset() only when the
     * event asked for a reset; otherwise it passes through unchanged.
     */
    private AuthStep<SessionData, Void> createSessionTransform(final boolean resetSession) {
        return new AuthStep<SessionData, Void>() {

            @Override
            public Void result(final UserKey userKey) {
                return null;
            }

            @Override
            public SessionData apply(final Void unused, final SessionData sessionData) {
                if (resetSession) {
                    return sessionData.reset();
                } else {
                    return sessionData;
                }
            }
        };
    }
}
