package com.e1c.g5rt.server.authmanager.domain.secondfactor;

/**
 * A second factor code check failed; its kinds (format, rejected, verification, state) are the
 * subclasses.
 */
public abstract class SecondFactorException extends RuntimeException {

    protected SecondFactorException(String message) {
        super(message);
    }
}
