/*
 * Contract for one step of the auth flow: takes the session context and a domain event and returns
 * the HTTP response; DomainEventBus chooses the implementation by event class.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;

public interface DomainEventHandler<TEvent extends AuthEvent> {

    HttpResponseBase handle(final AuthManagerSessionContext authManagerSessionContext, TEvent domainEvent);

}
