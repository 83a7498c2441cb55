/*
 * Clears an account's PIN code when PIN confirmation is skipped during device registration. The
 * user is then saved, and a pinConfirmationSkipped event taken from the session's auth data is
 * applied to the session and dispatched. The handle entry point casts the event and delegates to
 * handleSkipPinConfirmation.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.device.DeviceSkipPinConfirmationEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AuthManager.DeviceSkipPinConfirmationOnRegisterEventHandler")
public final class DeviceSkipPinConfirmationOnRegisterEventHandler implements DomainEventHandler {
    private final IUserManagerFacade userManagerFacade;
    private final DomainEventBus responder;

    @Autowired
    public DeviceSkipPinConfirmationOnRegisterEventHandler(
            IUserManagerFacade userManagerFacade,
            DomainEventBus responder
    ) {
        this.userManagerFacade = userManagerFacade;
        this.responder = responder;
    }


    public HttpResponseBase handleSkipPinConfirmation(AuthManagerSessionContext session,
                                                      DeviceSkipPinConfirmationEvent event) {
        // The login arrives wrapped, so its string value is what the locator searches for, within
        // the event's user list only. No match throws NoSuchElementException before any change.
        var user = userManagerFacade.userLocator()
                .findByLogin(event.loginName().value(), List.of(event.userListId()))
                .orElseThrow();

        // resetPinCode changes the loaded account; the updateUser call that follows hands the
        // changed user back to the user manager.
        user.localAccount().resetPinCode();
        userManagerFacade.userManager().updateUser(user);


        var eventResult = session.getAuthData().pinConfirmationSkipped();
        session.applyEvent(eventResult);

        return responder.dispatch(session, eventResult);
    }


    /**
     * The cast assumes only DeviceSkipPinConfirmationEvent reaches this handler; any other
     * AuthEvent fails with ClassCastException.
     */
    @Override
    public HttpResponseBase handle(AuthManagerSessionContext session, AuthEvent event) {
        return handleSkipPinConfirmation(session, (DeviceSkipPinConfirmationEvent) event);
    }
}
