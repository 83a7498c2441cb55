package com.e1c.g5rt.server.authmanager.domain.secondfactor;

/**
 * A second factor code could not be delivered.
 */
public final class SecondFactorDeliveryException extends RuntimeException {
}
