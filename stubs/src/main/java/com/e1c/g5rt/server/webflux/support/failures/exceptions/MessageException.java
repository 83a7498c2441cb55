package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import com.e1c.annotations.Nullable;
import com.e1c.g5.i18n.ILocalizedStringSupplier;

/**
 * Stand-in for the platform's WebFlux failure support: a failure whose message is shown to the user as is (400).
 */
public class MessageException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    /**
     * @param messageSupplier the message
     */
    public MessageException(ILocalizedStringSupplier messageSupplier) {
        super(messageSupplier);
    }

    /**
     * @param messageSupplier the message
     * @param cause           the cause, or null
     */
    public MessageException(ILocalizedStringSupplier messageSupplier, @Nullable Throwable cause) {
        super(messageSupplier, cause);
    }
}
