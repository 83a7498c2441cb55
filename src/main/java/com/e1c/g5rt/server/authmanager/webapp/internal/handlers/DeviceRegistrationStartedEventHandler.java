/*
 * Decides which step follows the start of a device registration and passes it on: the chosen event
 * is recorded on the session and then dispatched through the event bus. For PIN registration the
 * outcome depends on whether the stored account already has a PIN code, so the user is loaded.
 * Biometric registration needs no lookup. Any other registration type is rejected with a
 * MessageException before the session is touched.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthType;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceRegistrationStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.IMessageList;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.MessageException;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AuthManager.DeviceRegistrationStartedEventHandler")
public final class DeviceRegistrationStartedEventHandler implements DomainEventHandler {
    private final IUserManagerFacade userManagerFacade;
    private final DomainEventBus responder;

    @Autowired
    public DeviceRegistrationStartedEventHandler(
            IUserManagerFacade userManagerFacade,
            DomainEventBus responder
    ) {
        this.userManagerFacade = userManagerFacade;
        this.responder = responder;
    }


    /**
     * Recording the event on the session comes before the dispatch, the same order the skip-PIN
     * and login-accepted handlers follow.
     */
    public HttpResponseBase handleRegistrationStarted(AuthManagerSessionContext session,
                                                      DeviceRegistrationStartedEvent event) {
        var eventResult = selectRegistrationEvent(session, event);
        session.applyEvent(eventResult);

        return responder.dispatch(session, eventResult);
    }

    /**
     * Example: a PIN request for an account whose PIN code is already set yields
     * pinCodeConfirmationRequested, and the same request for an account without one yields
     * pinCodeSetupRequested. A null registration type matches neither comparison and ends in the
     * MessageException branch.
     */
    private AuthEvent selectRegistrationEvent(AuthManagerSessionContext session, DeviceRegistrationStartedEvent event) {
        var registrationType = event.registrationType();
        if (registrationType == DeviceAuthType.PIN) {
            // orElseThrow throws NoSuchElementException when no user with this login exists in the
            // single user list searched.
            var user = userManagerFacade.userLocator()
                    .findByLogin(event.login(), List.of(event.userListId()))
                    .orElseThrow();

            return user.localAccount().isPinCodeSet()
                    ? session.getAuthData().pinCodeConfirmationRequested()
                    : session.getAuthData().pinCodeSetupRequested();
        } else if (registrationType == DeviceAuthType.BIOMETRICS) {
            // The registration type is passed through unchanged, so the requested event carries
            // BIOMETRICS.
            return session.getAuthData().deviceRegistrationRequested(registrationType);
        } else {
            throw new MessageException(IMessageList.Messages::unsupported_device_registration_type);
        }
    }

    /**
     * The cast assumes only DeviceRegistrationStartedEvent reaches this handler; any other
     * AuthEvent fails with ClassCastException.
     */
    @Override
    public HttpResponseBase handle(AuthManagerSessionContext session, AuthEvent event) {
        return handleRegistrationStarted(session, (DeviceRegistrationStartedEvent) event);
    }
}
