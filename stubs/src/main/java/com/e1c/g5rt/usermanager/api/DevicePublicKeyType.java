package com.e1c.g5rt.usermanager.api;

/**
 * Stand-in for the user manager API: the kinds of key a mobile device registers for a user (PIN-protected or biometric).
 */
public enum DevicePublicKeyType {
    PIN, BIOMETRICS
}
