/*
 * Starts OIDC authentication when an AuthStartedEvent arrives. The session's auth data builds a
 * start fact restricted to its own allowed user list ids. The fact is applied to the session and
 * then fed back through the event bus, and whichever handler takes that fact produces the HTTP
 * response. The incoming event's contents are never read.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.auth.AuthStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AuthManager.OidcAuthenticationStartedEventHandler")
public final class OidcAuthenticationStartedEventHandler
        implements DomainEventHandler {
    private final DomainEventBus resultDispatcher;

    @Autowired
    public OidcAuthenticationStartedEventHandler(final DomainEventBus resultDispatcher) {
        this.resultDispatcher = resultDispatcher;
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        return handleAuthStarted(context, (AuthStartedEvent) event);
    }

    public HttpResponseBase handleAuthStarted(AuthManagerSessionContext context,
                                              AuthStartedEvent event) {
        // The fact is applied before it is dispatched, so the next handler reads a session that
        // already reflects the start.
        final AuthEvent fact = context.getAuthData().startOidcAuthentication(context.getAuthData().getAllowedUserListIds());
        context.applyEvent(fact);
        return resultDispatcher.dispatch(context, fact);
    }
}
