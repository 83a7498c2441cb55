package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import com.e1c.g5.i18n.ILocalizedStringSupplier;

/**
 * Stand-in for the platform's WebFlux failure support: a required service is not configured (404).
 */
public class ServiceNotFoundException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    /**
     * @param messageSupplier the message
     */
    public ServiceNotFoundException(ILocalizedStringSupplier messageSupplier) {
        super(messageSupplier);
    }
}
