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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Clears the PIN code of the user bound to the event's device, saves the user, and moves the auth
 * process on.
 */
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
    public HttpResponseBase handle(AuthManagerSessionContext s, AuthEvent e) {
        return handlePinCodeReset(s, (PinCodeResetEvent) e);
    }

    public HttpResponseBase handlePinCodeReset(AuthManagerSessionContext s,
                                               PinCodeResetEvent e) {
        // Здесь мы очищаем PIN-код с устройства аутентифиционированного
        // пользователя

        final String deviceId = e.deviceId();
        final List services = e.services();
        // Throws if no user matches the device and services, before anything is changed or any
        // event is applied.
        final IUser iuser = (IUser) userManagerFacade.userLocator()
                .findByDevice(deviceId, services)
                .orElseThrow();

        // Локально подчищаем.
        iuser.localAccount().resetPinCode();

        // Обновляем запись.
        userManagerFacade.userManager().updateUser(iuser);

        // The fact is produced only after the user record is updated. If the update throws, the
        // auth process is left untouched.
        final AuthEvent fact = s.getAuthData().pinCodeReset();
        s.applyEvent(fact);
        return resultDispatcher.dispatch(s, fact);
    }
}
