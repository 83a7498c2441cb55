/*
 * Clears the PIN code of the user bound to a device. The user is found from the event's device id
 * within the event's user lists, and the PIN is cleared on that user's local account. The user is
 * then saved through the user manager. Only after that is a pinCodeReset fact applied to the
 * session and dispatched, so its handler builds the response. A failed lookup stops the method
 * before any change is made.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.device.PinCodeResetEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AuthManager.PinCodeResetRequestedEventHandler")
public final class PinCodeResetRequestedEventHandler
        implements DomainEventHandler {
    @Autowired
    private IUserManagerFacade userManagerFacade;

    @Autowired
    private DomainEventBus resultDispatcher;

    public PinCodeResetRequestedEventHandler() {
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        return handlePinCodeReset(context, (PinCodeResetEvent) event);
    }

    public HttpResponseBase handlePinCodeReset(AuthManagerSessionContext context,
                                               PinCodeResetEvent event) {
        // Здесь мы очищаем PIN-код с устройства аутентифиционированного
        // пользователя

        final String deviceId = event.deviceId();
        // The user lists come from the event itself, not from the session's allowed user list ids
        // used by other handlers.
        final List<UUID> userListIds = event.userListIds();
        // Throws if no user matches the device and user lists, before anything is changed or any
        // event is applied.
        final IUser user = userManagerFacade.userLocator()
                .findByDevice(deviceId, userListIds)
                .orElseThrow();

        // Локально подчищаем.
        user.localAccount().resetPinCode();

        // Обновляем запись.
        userManagerFacade.userManager().updateUser(user);

        // pinCodeReset takes no arguments, so the fact records only that a reset happened; the
        // device and the user are not passed to it.
        final AuthEvent fact = context.getAuthData().pinCodeReset();
        context.applyEvent(fact);
        return resultDispatcher.dispatch(context, fact);
    }
}
