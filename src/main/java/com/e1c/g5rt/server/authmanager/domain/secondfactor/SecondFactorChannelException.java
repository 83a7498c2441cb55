package com.e1c.g5rt.server.authmanager.domain.secondfactor;

/**
 * The user has no contact to send a second factor code to.
 */
public final class SecondFactorChannelException extends RuntimeException {
}
