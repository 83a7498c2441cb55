/*
 * Turns a request for negotiate challenges into an unauthorized failure. The handler never returns
 * a response: it always throws UnauthorizedException with the unauthorized message and the event's
 * challenges. The handle entry point casts the event and delegates, so the exception propagates to
 * whoever dispatched it.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.negotiate.NegotiateChallengeRequestedEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.IMessageList;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.UnauthorizedException;

import org.springframework.stereotype.Component;

@Component("AuthManager.NegotiateChallengeRequestedEventHandler")
public final class NegotiateChallengeRequestedEventHandler implements DomainEventHandler {
    /**
     * The declared return type only satisfies the handler contract; control always leaves through
     * the exception, which carries the event's challenge list as given.
     */
    public HttpResponseBase handleNegotiateChallengeRequested(AuthManagerSessionContext session,
                                                              NegotiateChallengeRequestedEvent event) {
        throw new UnauthorizedException(IMessageList.Messages::unauthorized, event.challenges());
    }

    /**
     * The cast assumes only NegotiateChallengeRequestedEvent reaches this handler; any other
     * AuthEvent fails with ClassCastException.
     */
    @Override
    public HttpResponseBase handle(AuthManagerSessionContext session, AuthEvent event) {
        return handleNegotiateChallengeRequested(session, (NegotiateChallengeRequestedEvent) event);
    }
}
