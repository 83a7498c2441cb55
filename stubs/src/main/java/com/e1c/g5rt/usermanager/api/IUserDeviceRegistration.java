package com.e1c.g5rt.usermanager.api;

import com.e1c.g5rt.bytes.ByteString;

/**
 * Stand-in for the user manager API: registers keys of one device for a local account.
 */
public interface IUserDeviceRegistration {

    /** Stores the device's public key of the given type (X.509 DER bytes). */
    void register(DevicePublicKeyType type, ByteString publicKey);
}
