package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import com.e1c.annotations.Nullable;
import com.e1c.g5.i18n.ILocalizedStringSupplier;

/**
 * Stand-in for the platform's WebFlux failure support: a failure whose localized message comes
 * from a supplier (answered with 400 unless a narrower mapping is registered).
 */
public class LocalizedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final transient ILocalizedStringSupplier messageSupplier;

    /**
     * @param messageSupplier the message
     */
    public LocalizedException(ILocalizedStringSupplier messageSupplier) {
        this(messageSupplier, null);
    }

    /**
     * @param messageSupplier the message
     * @param cause           the cause, or null
     */
    public LocalizedException(ILocalizedStringSupplier messageSupplier, @Nullable Throwable cause) {
        super(messageSupplier.get(), cause);
        this.messageSupplier = messageSupplier;
    }

    @Override
    public String getLocalizedMessage() {
        return messageSupplier == null ? super.getLocalizedMessage() : messageSupplier.get();
    }
}
