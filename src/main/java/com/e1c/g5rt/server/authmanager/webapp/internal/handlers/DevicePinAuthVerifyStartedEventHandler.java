/*
 * Verifies the PIN a user enters to sign in by device. The user is found the same way as for a
 * signed device answer: findDeviceOwner searches by device id, login and user lists. The PIN
 * service then checks the PIN for that user. Each outcome either dispatches a follow-up event to
 * the bus, which yields the response, or throws a message error shown to the user.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.app.api.authentication.PinAttemptsExceededException;
import com.e1c.g5rt.server.authmanager.app.api.authentication.PinAuthenticationService;
import com.e1c.g5rt.server.authmanager.app.api.authentication.PinInvalidException;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.device.DevicePinAuthVerifyStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DevicePinConfirmationAttemptsExceededEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DevicePinVerifiedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.login.LoginName;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.IMessageList;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.MessageException;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks the PIN entered to sign in by device for the device's user: a right PIN goes on as
 * DevicePinVerifiedEvent, a wrong one asks again, too many wrong ones end the device sign-in.
 */
@Component("AuthManager.DevicePinAuthVerifyStartedEventHandler")
public final class DevicePinAuthVerifyStartedEventHandler implements DomainEventHandler {

    private final IUserManagerFacade userManagerFacade;
    /**
     * Checks a PIN for a user and reports a wrong PIN or used-up attempts through the exceptions
     * caught below.
     */
    private final PinAuthenticationService pinAuthenticator;
    private final DomainEventBus responder;

    @Autowired
    public DevicePinAuthVerifyStartedEventHandler(IUserManagerFacade userManagerFacade,
                                                  PinAuthenticationService pinAuthenticator,
                                                  DomainEventBus responder) {
        this.userManagerFacade = userManagerFacade;
        this.pinAuthenticator = pinAuthenticator;
        this.responder = responder;
    }

    public HttpResponseBase resolvePinAuthVerifyStarted(AuthManagerSessionContext context,
                                                        DevicePinAuthVerifyStartedEvent event) {
        // The signing-in user is the device's owner with the session's login; no such user throws
        // NoSuchElementException.
        IUser user = DeviceAuthVerificationStartedEventHandler.findDeviceOwner(userManagerFacade, event.deviceId(),
            event.login(), event.userListIds()).orElseThrow();
        try {
            // verify returns normally only for an accepted PIN; both failure kinds come back as
            // exceptions.
            pinAuthenticator.verify(user, event.pin());
            // The success event carries the login and the user's key, built from the user id and
            // the user list id. It is only dispatched, not applied to the session here.
            return responder.dispatch(context, new DevicePinVerifiedEvent(
                LoginName.of(event.login()), UserKey.of(user.id(), user.userList().id())));
        } catch (PinInvalidException invalidPin) {
            // The message reports how many tries remain, for example 2, and keeps the exception as
            // its cause, so the user can enter the PIN again.
            int remainingAttempts = invalidPin.getRemainingAttempts();
            throw new MessageException(() -> IMessageList.Messages.error_wrong_pin_can_retry(remainingAttempts),
                invalidPin);
        } catch (PinAttemptsExceededException attemptsExceeded) {
            // With no tries left, the attempts-exceeded event is dispatched instead of an error;
            // its handler throws its own message.
            return responder.dispatch(context, new DevicePinConfirmationAttemptsExceededEvent());
        }
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        // The cast requires DevicePinAuthVerifyStartedEvent; another type throws
        // ClassCastException.
        return resolvePinAuthVerifyStarted(context, (DevicePinAuthVerifyStartedEvent) event);
    }
}
