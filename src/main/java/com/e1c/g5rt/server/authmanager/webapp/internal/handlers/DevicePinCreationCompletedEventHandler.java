/*
 * Completes the choice of a new PIN. It looks up the user by the event's login within the event's
 * single user list, sets the PIN on that user's local account and saves the user. Only then does
 * it redirect to the device registration page, naming the login and the PIN key type.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthType;
import com.e1c.g5rt.server.authmanager.domain.device.DevicePinCreationCompletedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.UrlPaths;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A new PIN was chosen and confirmed: stores it on the user's account, then asks the device to
 * create its PIN key; the key comes back on {@link UrlPaths#DEVICE_REGISTER_REPLY}.
 */
@Component("AuthManager.DevicePinCreationCompletedEventHandler")
public final class DevicePinCreationCompletedEventHandler implements DomainEventHandler {

    /**
     * Provides both the user lookup and the update that saves the new PIN.
     */
    private final IUserManagerFacade userManagerFacade;

    @Autowired
    public DevicePinCreationCompletedEventHandler(IUserManagerFacade userManagerFacade) {
        this.userManagerFacade = userManagerFacade;
    }

    public HttpResponseBase resolvePinCreationCompleted(AuthManagerSessionContext context,
                                                        DevicePinCreationCompletedEvent event) {
        // An unknown login throws before anything is stored.
        var user = userManagerFacade.userLocator()
            .findByLogin(event.login(), List.of(event.userListId()))
            .orElseThrow();
        // Setting the PIN and updating the user come before the redirect, so if updateUser throws,
        // the device is never asked to create a key.
        user.localAccount().setPinCode(event.pin());
        userManagerFacade.userManager().updateUser(user);
        // Both values are encoded by build(...). The type is the PIN constant, put in through its
        // string form, so the registration page is asked for the PIN kind of key.
        return new RedirectResponse(UriComponentsBuilder.fromPath(UrlPaths.DEVICE_REGISTER)
            .queryParam("login", "{login}")
            .queryParam("type", "{type}")
            .build(event.login(), DeviceAuthType.PIN)
            .toASCIIString());
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        // The cast holds only for DevicePinCreationCompletedEvent; another type throws
        // ClassCastException.
        return resolvePinCreationCompleted(context, (DevicePinCreationCompletedEvent) event);
    }
}
