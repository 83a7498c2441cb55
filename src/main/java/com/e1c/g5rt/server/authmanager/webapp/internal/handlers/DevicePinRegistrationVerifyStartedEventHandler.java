/*
 * Checks the PIN carried by a verify-started event against the user it names, then turns the
 * outcome into the next step. The user is located by login within the event's user lists and
 * passed with the PIN to PinAuthenticationService. A correct PIN dispatches a
 * DevicePinVerifiedEvent. Exhausted attempts dispatch a RegistrationSkippedEvent. A wrong PIN
 * raises a MessageException for the user. This handler does not apply events to the session; the
 * handlers shown for the dispatched events do that.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.app.api.authentication.PinAttemptsExceededException;
import com.e1c.g5rt.server.authmanager.app.api.authentication.PinAuthenticationService;
import com.e1c.g5rt.server.authmanager.app.api.authentication.PinInvalidException;
import com.e1c.g5rt.server.authmanager.domain.device.DevicePinVerifiedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.PinRegistrationVerifyStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.RegistrationSkippedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.login.LoginName;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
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

@Component("AuthManager.DevicePinRegistrationVerifyStartedEventHandler")
public final class DevicePinRegistrationVerifyStartedEventHandler implements DomainEventHandler {

    private final IUserManagerFacade userManagerFacade;
    private final PinAuthenticationService pinAuthenticator;
    /**
     * Bus that routes the follow-up events built here to their own handlers and returns their HTTP
     * response.
     */
    private final DomainEventBus viewResolver;

    @Autowired
    public DevicePinRegistrationVerifyStartedEventHandler(
        IUserManagerFacade userManagerFacade,
        PinAuthenticationService pinAuthenticator,
        DomainEventBus viewResolver
    ) {
        this.userManagerFacade = userManagerFacade;
        this.pinAuthenticator = pinAuthenticator;
        this.viewResolver = viewResolver;
    }

    public HttpResponseBase resolvePinRegistrationVerifyStarted(
        AuthManagerSessionContext context,
        PinRegistrationVerifyStartedEvent event
    ) {
        // orElseThrow with no supplier throws NoSuchElementException when no user has this login
        // in the event's user lists.
        IUser user = userManagerFacade
            .userLocator()
            .findByLogin(event.getLoginName().value(), event.getUserListIds())
            .orElseThrow();
        try {
            // verify either returns normally, meaning success, or throws one of the two exceptions
            // caught below; any other exception propagates to the caller unchanged.
            pinAuthenticator.verify(user, event.getPin());
            // The login and user key come from the located user record, not from the event. The
            // verified-event handler then derives its session event from this key.
            return viewResolver.dispatch(context, new DevicePinVerifiedEvent(
                LoginName.of(user.localAccount().login()),
                UserKey.of(user.id(), user.userList().id())
            ));
        } catch (PinInvalidException invalidPin) {
            // The count is copied into an effectively final local so the message lambda can
            // capture it. For example, 2 yields the retry message with 2 attempts left, while 0 or
            // less yields the registration-aborted message. The original exception is kept as the
            // cause.
            int remainingAttempts = invalidPin.getRemainingAttempts();
            throw new MessageException(remainingAttempts > 0
                ? () -> IMessageList.Messages.error_wrong_pin_can_retry(remainingAttempts)
                : IMessageList.Messages::device_registration_aborted_try_again, invalidPin);
        } catch (PinAttemptsExceededException attemptsExceeded) {
            // Running out of attempts is not shown as an error. Registration is skipped, and the
            // skip handler picks the next authentication method.
            return viewResolver.dispatch(context, new RegistrationSkippedEvent());
        }
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        return resolvePinRegistrationVerifyStarted(context, (PinRegistrationVerifyStartedEvent) event);
    }
}
