package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.login.LoginName;

import java.util.UUID;

/**
 * The user skipped confirming the existing PIN while registering the device.
 */
public record DeviceSkipPinConfirmationEvent(LoginName loginName, UUID userListId) implements AuthEvent {
}
