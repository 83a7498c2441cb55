package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.login.LoginName;

import java.util.List;
import java.util.UUID;

/**
 * The existing PIN entered to register the device is to be checked for the login within the user
 * lists.
 */
public record PinRegistrationVerifyStartedEvent(LoginName loginName, String pin, List<UUID> userListIds)
        implements AuthEvent {

    public LoginName getLoginName() {
        return loginName;
    }

    public String getPin() {
        return pin;
    }

    public List<UUID> getUserListIds() {
        return userListIds;
    }
}
