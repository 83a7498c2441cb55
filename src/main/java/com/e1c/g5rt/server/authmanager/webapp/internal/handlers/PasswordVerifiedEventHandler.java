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

/**
 * Runs after a verified password. It applies the event, optionally resets session data, runs the
 * password-verified step, and then goes on to the second-factor prompt.
 */
@Component("AuthManager.PasswordVerifiedEventHandler")
public final class PasswordVerifiedEventHandler
        implements DomainEventHandler {
    private final DomainEventBus resultDispatcher;

    @Autowired
    public PasswordVerifiedEventHandler(final DomainEventBus resultDispatcher) {
        this.resultDispatcher = resultDispatcher;
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext s, AuthEvent e) {
        return handlePasswordVerified(s, (PasswordVerifiedEvent) e);
    }

    public HttpResponseBase handlePasswordVerified(AuthManagerSessionContext s,
                                                   PasswordVerifiedEvent ev) {
        s.applyEvent(ev);

        // Runs before the password-verified step, so a reset cannot wipe what that step writes.
        final AuthStep<SessionData, Void> clearSessionStep = createSessionTransform(ev.shouldResetSession());
        s.executeAuthProcess(clearSessionStep);

        final AuthStep passwordVerifiedStep = (AuthStep) new PasswordVerifiedAuthEvent();
        s.executeAuthProcess(passwordVerifiedStep);

        // The prompt is a new event and is not applied to the session here.
        return resultDispatcher.dispatch(s, new SecondFactorPrompt());
    }

    /**
     * A step with no result value. The session is replaced by c.reset() only when the event asked
     * for a reset; otherwise it passes through unchanged.
     */
    private AuthStep<SessionData, Void> createSessionTransform(final boolean resetSession) {
        return new AuthStep<SessionData, Void>() {

            @Override
            public Void result(final UserKey a) {
                return null;
            }

            @Override
            public SessionData apply(final Void b, final SessionData c) {
                if (resetSession) {
                    return c.reset();
                } else {
                    return c;
                }
            }
        };
    }
}
