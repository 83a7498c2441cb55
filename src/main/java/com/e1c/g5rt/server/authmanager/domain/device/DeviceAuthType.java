package com.e1c.g5rt.server.authmanager.domain.device;

/**
 * How a device proves its user: a PIN or the device's biometrics.
 */
public enum DeviceAuthType {
    PIN,
    BIOMETRICS
}
