package com.e1c.g5rt.server.authmanager.domain.login;

import com.e1c.g5rt.server.authmanager.domain.device.DeviceChallenge;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

import java.util.List;
import java.util.UUID;

/**
 * The user must sign in: by device when {@code deviceLogin} (the device is {@code device}), with
 * an optional login hint, within the user lists {@code userContext}; {@code authError} is the
 * error to show on the login form, or null.
 */
public record LoginRequiredEvent(boolean deviceLogin, String loginHint, DeviceChallenge device,
        List<UUID> userContext, String authError) implements AuthEvent {

    public boolean isDeviceLogin() {
        return deviceLogin;
    }
}
