package com.e1c.g5rt.usermanager.api;

import com.e1c.g5rt.bytes.ByteString;

import java.util.Optional;

/**
 * Stand-in for the user manager API: a mobile device registered for a local account.
 */
public interface IUserDevice {

    boolean isRegisteredBy(DevicePublicKeyType type);

    Optional<ByteString> publicKey(DevicePublicKeyType type);
}
