/*
 * Answers an accepted negotiate request with an unauthorized failure carrying the event's single
 * challenge. The handler always throws UnauthorizedException and never returns a response. The
 * handle entry point casts the event and delegates, so the exception propagates to the dispatcher.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.negotiate.NegotiateRequestAcceptedEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.IMessageList;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.UnauthorizedException;

import java.util.List;

import org.springframework.stereotype.Component;

@Component("AuthManager.NegotiateRequestAcceptedEventHandler")
public final class NegotiateRequestAcceptedEventHandler implements DomainEventHandler {
    /**
     * List.of wraps the one challenge into the list the exception takes; a null challenge makes
     * List.of throw NullPointerException instead.
     */
    public HttpResponseBase handleNegotiateRequestAccepted(AuthManagerSessionContext session,
                                                           NegotiateRequestAcceptedEvent event) {
        throw new UnauthorizedException(IMessageList.Messages::unauthorized, List.of(event.challenge()));
    }

    /**
     * The cast assumes only NegotiateRequestAcceptedEvent reaches this handler; any other
     * AuthEvent fails with ClassCastException.
     */
    @Override
    public HttpResponseBase handle(AuthManagerSessionContext session, AuthEvent event) {
        return handleNegotiateRequestAccepted(session, (NegotiateRequestAcceptedEvent) event);
    }
}
