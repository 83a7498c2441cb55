package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import com.e1c.g5.i18n.ILocalizedStringSupplier;

/**
 * Stand-in for the platform's WebFlux failure support: a failure of an outside service, shown with its localized text (400).
 */
public class LocalizedFailureException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    /**
     * @param messageSupplier the message
     */
    public LocalizedFailureException(ILocalizedStringSupplier messageSupplier) {
        super(messageSupplier);
    }
}
