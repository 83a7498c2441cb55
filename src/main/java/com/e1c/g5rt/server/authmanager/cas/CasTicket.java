package com.e1c.g5rt.server.authmanager.cas;

import java.util.Objects;

/**
 * A ticket a CAS server handed to the browser; its form is checked by
 * {@link CasProvider#isTicketValid(CasTicket)}.
 */
public final class CasTicket {

    private final String value;

    private CasTicket(String value) {
        this.value = value;
    }

    /**
     * Wraps the ticket text as received.
     */
    public static CasTicket parse(String value) {
        return new CasTicket(Objects.requireNonNull(value, "ticket"));
    }

    public String getValue() {
        return value;
    }
}
