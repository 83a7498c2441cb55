package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import com.e1c.annotations.Nullable;
import com.e1c.g5.i18n.ILocalizedStringSupplier;

/**
 * Stand-in for the platform's WebFlux failure support: an outside sign-in service refused the user (401).
 */
public class AuthFailureException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    /**
     * @param messageSupplier the message
     * @param cause           the cause, or null
     */
    public AuthFailureException(ILocalizedStringSupplier messageSupplier, @Nullable Throwable cause) {
        super(messageSupplier, cause);
    }
}
