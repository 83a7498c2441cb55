/*
 * Reacts to a failed device PIN confirmation using the attempts counter on the event. While
 * attempts remain, the user gets a retry message through a MessageException. Once none remain, an
 * attempts-exceeded event is dispatched through the bus and its handler's response is returned.
 * The session is not modified here.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.device.DevicePinConfirmationAttemptsExceededEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DevicePinVerificationFailedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.IMessageList;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.MessageException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AuthManager.DevicePinVerifyFailedEventHandler")
public final class DevicePinVerifyFailedEventHandler implements DomainEventHandler {

    private final DomainEventBus viewResolver;

    @Autowired
    public DevicePinVerifyFailedEventHandler(DomainEventBus viewResolver) {
        this.viewResolver = viewResolver;
    }

    public HttpResponseBase resolvePinVerifyFailed(AuthManagerSessionContext context,
                                                   DevicePinVerificationFailedEvent event) {
        // The value is held in an effectively final local so the deferred message lambda below can
        // capture it.
        int remainingAttempts = event.getRemainingAttempts();
        // The boundary is strict. For example, 1 still allows a retry with a message naming 1
        // attempt, while 0, or any negative count, goes to the attempts-exceeded path.
        if (remainingAttempts > 0) {
            throw new MessageException(() -> IMessageList.Messages.error_wrong_pin_can_retry(remainingAttempts));
        } else {
            // No session event is applied here; whatever state change follows is left to the
            // handler of the dispatched event.
            return viewResolver.dispatch(context, new DevicePinConfirmationAttemptsExceededEvent());
        }
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        // The cast throws ClassCastException for any event that is not a
        // DevicePinVerificationFailedEvent.
        return resolvePinVerifyFailed(context, (DevicePinVerificationFailedEvent) event);
    }
}
