package com.e1c.g5rt.usermanager.api;

/**
 * Stand-in for the user manager API: the channels a second factor code is sent over.
 */
public enum SecondFactorType {
    SMS, EMAIL
}
