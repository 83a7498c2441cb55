package com.e1c.g5rt.server.authmanager.domain.login;

import java.io.Serializable;
import java.util.Objects;

/**
 * An e-mail address used as a login or contact.
 */
public record EmailAddress(String value) implements Serializable {

    public EmailAddress {
        Objects.requireNonNull(value, "value");
    }

    public static EmailAddress of(String value) {
        return new EmailAddress(value);
    }
}
