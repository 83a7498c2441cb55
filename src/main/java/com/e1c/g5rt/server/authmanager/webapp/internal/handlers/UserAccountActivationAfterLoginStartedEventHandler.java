/*
 * Resumes login once activation after login has started. The user named in the event is loaded
 * from the user manager, and its local account's login, phone and email feed a login event built
 * by the session auth data. That event is applied to the session and then dispatched through the
 * event bus, whose result is the response. Both collaborators are field-injected, so they are set
 * by Spring after the bean is constructed.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationAfterLoginStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.login.EmailAddress;
import com.e1c.g5rt.server.authmanager.domain.login.LoginName;
import com.e1c.g5rt.server.authmanager.domain.login.PhoneNumber;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.usermanager.api.IUserManagerUserLocator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Event handler for account activation started after login.
 *
 * @see com.e1c.g5rt.server.authmanager.domain.activation.ActivationAfterLoginStartedEvent
 */
@Component("AuthManager.UserAccountActivationAfterLoginStartedEventHandler")
public final class UserAccountActivationAfterLoginStartedEventHandler implements DomainEventHandler {

    @Autowired
    private IUserManagerUserLocator userLocator;

    @Autowired
    private DomainEventBus redirectResolver;

    public HttpResponseBase handleActivation(
            AuthManagerSessionContext context,
            ActivationAfterLoginStartedEvent startedEvent) {

        // The user is looked up by the user id and user list id from the event's reference.
        // orElseThrow raises NoSuchElementException when no such user exists, which aborts the
        // handler before the session changes.
        final var user =
                userLocator.findById(startedEvent.userReference().getUserId(), startedEvent.userReference().getUserListId())
                        .orElseThrow();
        var login = user.localAccount().login();

        // Phone and email are optional on the account: a null value is passed as null rather than
        // wrapped, so PhoneNumber.of and EmailAddress.of run only on present values. The user key
        // pairs the loaded user's id with its user list id.
        AuthEvent authEvent = context.getAuthData().loginAs(
                UserKey.of(user.id(), user.userList().id()),
                LoginName.of(login),
                (user.localAccount().telephone() == null) ? null : PhoneNumber.of(user.localAccount().telephone()),
                (user.localAccount().email() == null) ? null : EmailAddress.of(user.localAccount().email())
        );

        context.applyEvent(authEvent);
        return redirectResolver.dispatch(context, authEvent);
    }

    @Override
    public HttpResponseBase handle(
            AuthManagerSessionContext context,
            AuthEvent event) {
        // Cast fails with ClassCastException for any other event type.
        return handleActivation(context, (ActivationAfterLoginStartedEvent) event);
    }
}
