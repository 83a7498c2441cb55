/*
 * Ends a device PIN flow once no attempts remain, by throwing a message error instead of returning
 * a response.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.device.DevicePinConfirmationAttemptsExceededEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.IMessageList;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.MessageException;

import org.springframework.stereotype.Component;

/**
 * No PIN attempts are left: the device binding is aborted and the user is told to sign in again.
 */
@Component("AuthManager.DevicePinConfirmationAttemptsExceededEventHandler")
public final class DevicePinConfirmationAttemptsExceededEventHandler implements DomainEventHandler {

    public HttpResponseBase resolveAttemptsExceeded(AuthManagerSessionContext context,
                                                    DevicePinConfirmationAttemptsExceededEvent event) {
        // The return type is never reached: the MessageException propagates to the caller, for
        // example through the bus from the PIN verification handler. It carries its message as a
        // supplier, not as text.
        throw new MessageException(IMessageList.Messages::device_registration_aborted_try_again);
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        // Casting to the attempts-exceeded event throws ClassCastException for any other type.
        return resolveAttemptsExceeded(context, (DevicePinConfirmationAttemptsExceededEvent) event);
    }
}
