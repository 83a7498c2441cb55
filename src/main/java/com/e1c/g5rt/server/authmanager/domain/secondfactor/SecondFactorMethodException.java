package com.e1c.g5rt.server.authmanager.domain.secondfactor;

/**
 * The second factor method is not supported.
 */
public final class SecondFactorMethodException extends RuntimeException {
}
