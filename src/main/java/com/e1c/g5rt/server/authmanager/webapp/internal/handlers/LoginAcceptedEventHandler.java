/*
 * Moves on after a login is accepted. With no authenticated account in the event, the session is
 * sent to the event's redirect URI; otherwise a second-factor step starts for that account. Either
 * way, the resulting event is applied to the session and then dispatched through the event bus,
 * whose response is returned. Starting the second factor reloads the user, builds an OIDC auth
 * request for a local identity and records a SecondFactorRequired step on the session. It then
 * asks the session's auth data for the second-factor event, passing the device challenge along.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.appengine.core.variant.shared.identity.Identity;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequestBuilder;
import com.e1c.g5rt.server.authmanager.domain.account.AuthenticatedAccount;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceChallenge;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.login.LoginAcceptedEvent;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorRequired;
import com.e1c.g5rt.server.authmanager.domain.session.SessionAuthEntry;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AuthManager.LoginAcceptedEventHandler")
public final class LoginAcceptedEventHandler implements DomainEventHandler {
    private final DomainEventBus responder;
    private final IUserManagerFacade userManagerFacade;
    

    @Autowired
    public LoginAcceptedEventHandler(
            DomainEventBus responder,
            IUserManagerFacade userManagerFacade
    ) {
        this.responder = responder;
        this.userManagerFacade = userManagerFacade;
    }


    /**
     * When the account is null, event.redirectUri() must not be null, since calling toString on it
     * would throw NullPointerException.
     */
    public HttpResponseBase handleLoginAccepted(AuthManagerSessionContext session,
                                                LoginAcceptedEvent event) {
        var user = event.account();
        var eventResult = user == null
                ? eventForRedirect(session, event.redirectUri().toString())
                : startSecondFactor(session, user, event.deviceChallenge());
        
        session.applyEvent(eventResult);
        return responder.dispatch(session, eventResult);
    }

    private AuthEvent startSecondFactor(AuthManagerSessionContext session, AuthenticatedAccount user, DeviceChallenge deviceChallenge) {
        var userKey = user.userKey();
        var loginName = user.loginName();
        
        // The user is reloaded by the id pair from the account's key, so the request carries the
        // stored id, list id and name. orElseThrow throws NoSuchElementException when no such user
        // is found.
        var oidcUser = userManagerFacade.userLocator()
                .findById(userKey.getUserId(), userKey.getUserListId())
                .orElseThrow();

        // The identity pairs the accepted login value with the source name local, and the builder
        // fills the user id, list id and name from the reloaded user.
        var oidcRequest = OidcAuthRequestBuilder.forIdentity(new Identity(loginName.value(), "local"))
                .userId(oidcUser.id())
                .userListId(oidcUser.userList().id())
                .userName(oidcUser.name())
                .build();
        // The second-factor step runs on the session first, and getAuthData is read only
        // afterwards to build the requested event.
        session.executeAuthProcess(new SecondFactorRequired(SessionAuthEntry.LOCAL_ACCOUNT, oidcRequest));
        
        return session.getAuthData().secondFactorRequested(oidcRequest, deviceChallenge);
    }

    /**
     * Only turns the redirect target into a redirect-requested event; nothing is looked up or
     * stored here.
     */
    private AuthEvent eventForRedirect(AuthManagerSessionContext session, String redirectTo) {
        return session.getAuthData().redirectRequested(redirectTo);
    }

    /**
     * The cast assumes only LoginAcceptedEvent reaches this handler; any other AuthEvent fails
     * with ClassCastException.
     */
    @Override
    public HttpResponseBase handle(AuthManagerSessionContext session, AuthEvent event) {
        return handleLoginAccepted(session, (LoginAcceptedEvent) event);
    }
}
