/*
 * Completes device registration for a local account. The handler finds the user by login in the
 * request's user list, attaches the device's public key to the account, saves the user and
 * dispatches a DeviceRegisteredForAccountEvent keyed to that user. The DomainEventHandler entry
 * point casts the incoming event and delegates to handleDeviceRegistered. That method relies on
 * toPublicKeyType to turn the domain registration type into the user manager's key type. The
 * response returned is whatever the event bus produces for the follow-up event.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthType;
import com.e1c.g5rt.server.authmanager.domain.account.DeviceRegisteredForAccountEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceRegistrationRequest;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.usermanager.api.DevicePublicKeyType;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AuthManager.AccountIsRegisteredOnDeviceEventHandler")
public final class AccountRegisteredOnDeviceEventHandler implements DomainEventHandler {
    private final IUserManagerFacade userManagerFacade;
    private final DomainEventBus responder;

    @Autowired
    public AccountRegisteredOnDeviceEventHandler(
            IUserManagerFacade userManagerFacade,
            DomainEventBus responder
    ) {
        this.userManagerFacade = userManagerFacade;
        this.responder = responder;
    }


    /**
     * The steps run in a fixed order: key, then updateUser, then the follow-up event. A login with
     * no match in the user list throws NoSuchElementException from orElseThrow, so nothing is
     * changed or dispatched in that case.
     */
    public HttpResponseBase handleDeviceRegistered(AuthManagerSessionContext session,
                                                   DeviceRegistrationRequest event) {
        var user = userManagerFacade.userLocator()
                .findByLogin(event.login(), List.of(event.userListId()))
                .orElseThrow();

        // registerDevice selects the account's entry for the event's device id, and register
        // attaches the public key under the mapped key type.
        user.localAccount()
                .registerDevice(event.deviceId())
                .register(toPublicKeyType(event.registrationType()), event.publicKey());
        userManagerFacade.userManager().updateUser(user);


        // The key combines the user id with the id of the user's list, the same pair
        // IdentityFoundByLoginEventHandler writes into the session.
        var userKey = UserKey.of(user.id(), user.userList().id());
        var eventResult = new DeviceRegisteredForAccountEvent(userKey);
        return responder.dispatch(session, eventResult);
    }

    /**
     * Maps PIN to PIN and BIOMETRICS to BIOMETRICS. Any other constant throws
     * IllegalArgumentException, and a null type throws NullPointerException at the switch.
     */
    private DevicePublicKeyType toPublicKeyType(DeviceAuthType registrationType) {
        switch (registrationType) {
            case PIN:
                return DevicePublicKeyType.PIN;
            case BIOMETRICS:
                return DevicePublicKeyType.BIOMETRICS;
            default:
                throw new IllegalArgumentException("Unknown registration type: " + registrationType);
        }
    }

    /**
     * The cast assumes only DeviceRegistrationRequest events reach this handler; any other
     * AuthEvent fails with ClassCastException.
     */
    @Override
    public HttpResponseBase handle(AuthManagerSessionContext session, AuthEvent event) {
        return handleDeviceRegistered(session, (DeviceRegistrationRequest) event);
    }
}
