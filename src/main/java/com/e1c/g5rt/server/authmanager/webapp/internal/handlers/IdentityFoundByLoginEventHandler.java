/*
 * Continues a login once the identity behind it is known: the user named in the event's auth
 * request is loaded and its key written into the session data. If the local account is inactive
 * and password authentication cannot succeed, the handler requests account data instead. That
 * request is seeded with the stored login, telephone and email, and the event is dispatched.
 * Otherwise it redirects to the password page with the session's redirect URI. When the event
 * carries a device challenge, the redirect also gets a flag saying whether the device still needs
 * registering.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.server.authmanager.domain.AuthStep;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.login.EmailAddress;
import com.e1c.g5rt.server.authmanager.domain.login.IdentityFoundByLoginEvent;
import com.e1c.g5rt.server.authmanager.domain.login.LoginName;
import com.e1c.g5rt.server.authmanager.domain.login.PhoneNumber;
import com.e1c.g5rt.server.authmanager.domain.session.SessionData;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.usermanager.api.DevicePublicKeyType;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;

import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@Component("AuthManager.IdentityFoundByLoginEventHandler")
public class IdentityFoundByLoginEventHandler implements DomainEventHandler {
    private final IUserManagerFacade userManagerFacade;
    private final DomainEventBus responder;

    @Autowired
    IdentityFoundByLoginEventHandler(
            IUserManagerFacade userManagerFacade,
            DomainEventBus responder
    ) {
        this.userManagerFacade = userManagerFacade;
        this.responder = responder;
    }

    /**
     * Both paths store the user key first. Only the account-data path applies an event to the
     * session and dispatches it; the password path returns a redirect without using the event bus.
     */
    public HttpResponseBase handleIdentityFound(AuthManagerSessionContext session,
                                                IdentityFoundByLoginEvent event) {
        var oidcRequest = event.authRequest();
        var user = userManagerFacade.userLocator()
                .findById(oidcRequest.userId(), oidcRequest.userListId())
                .orElseThrow();
        var account = user.localAccount();

        // Store the found user's key in the session data
        session.executeAuthProcess(new AuthStep<SessionData, Void>() {
            // result returns null whatever key it receives, so the step's only effect is apply,
            // which returns the session data produced by withUserKey for the found user.
            @Override
            public Void result(@Nullable UserKey userKey) {
                return null;
            }

            @Override
            public SessionData apply(Void unused, SessionData sessionData) {
                return sessionData.withUserKey(UserKey.of(user.id(), user.userList().id()));
            }
        });

        // Example: an inactive account whose password authentication cannot authenticate takes the
        // account-data path. An active account, or one that can still authenticate by password,
        // goes to the password page.
        boolean sessionDataNeedToBeFulfilledFromUser = !account.isActive()
                && !account.passwordAuthentication().canAuthenticate();
        if (sessionDataNeedToBeFulfilledFromUser) {
            // A missing telephone or email stays null rather than being wrapped, so the event only
            // carries contact details the account actually holds.
            var eventResult = session.getAuthData().accountDataRequested(
                    UserKey.of(user.id(), user.userList().id()),
                    LoginName.of(account.login()),
                    account.telephone() == null
                            ? null
                            : PhoneNumber.of(account.telephone()),
                    account.email() == null
                            ? null
                            : EmailAddress.of(account.email())
            );

            session.applyEvent(eventResult);
            return responder.dispatch(session, eventResult);
        }

        // The redirect URI is a template variable filled from the map at build time, so
        // UriComponentsBuilder encodes it as a variable value.
        var redirectUrl = UriComponentsBuilder
                .fromPath("/login/password")
                .queryParam("redirect_uri", "{redirect_uri}");

        var urlParams = new HashMap<String, Object>();
        urlParams.put("redirect_uri", session.getAuthData().redirectUri());

        // With no device challenge, the registerDevice parameter is left out of the URL entirely.
        var deviceChallenge = event.deviceChallenge();
        if (deviceChallenge != null) {
            // The owner is looked up by device id within the auth request's user list; when none
            // is found, registration is requested with the string true.
            var foundUser = userManagerFacade.userLocator()
                    .findByDevice(deviceChallenge.deviceId(), List.of(oidcRequest.userListId()));
            redirectUrl.queryParam("registerDevice", "{registerDevice}");
            if (foundUser.isEmpty()) {
                urlParams.put("registerDevice", Boolean.TRUE.toString());
            } else {
                // An owner was found by this device id, so its account is expected to hold the
                // device; orElseThrow throws NoSuchElementException otherwise.
                var device = foundUser.get().localAccount().getDevice(deviceChallenge.deviceId()).orElseThrow();
                var registerPin = !device.isRegisteredBy(DevicePublicKeyType.PIN);
                var registerBiometric = !device.isRegisteredBy(DevicePublicKeyType.BIOMETRICS);
                // && binds tighter than ||, so the flag is registerPin || (biometrics available &&
                // registerBiometric). A device registered by PIN only, with biometrics available,
                // gives false || (true && true) = true. One registered by both gives false, and
                // one registered by PIN without biometrics available gives false.
                urlParams.put("registerDevice", registerPin || deviceChallenge.isBiometricsAvailable() && registerBiometric);
            }
        }

        return new RedirectResponse(redirectUrl.build(urlParams).toASCIIString());
    }

    /**
     * The cast assumes only IdentityFoundByLoginEvent reaches this handler; any other AuthEvent
     * fails with ClassCastException.
     */
    @Override
    public HttpResponseBase handle(AuthManagerSessionContext session, AuthEvent event) {
        return handleIdentityFound(session, (IdentityFoundByLoginEvent) event);
    }
}
