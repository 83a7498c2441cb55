package com.e1c.g5rt.usermanager.api;

import com.e1c.annotations.Nullable;

import java.util.List;

/**
 * Stand-in for the user manager API: what a user list offers (self-registration, gateways, activations).
 */
public interface IUserListCapabilities {

    ISelfRegistration selfRegistration();

    @Nullable
    IUserListGateway prioritySmtpGateway();

    @Nullable
    IUserListGateway prioritySmsGateway();

    List<IUserActivation> activations();
}
