package com.e1c.g5rt.server.authmanager.domain.login;

import java.io.Serializable;
import java.util.Objects;

/**
 * A telephone number used as a login or contact.
 */
public record PhoneNumber(String value) implements Serializable {

    public PhoneNumber {
        Objects.requireNonNull(value, "value");
    }

    public static PhoneNumber of(String value) {
        return new PhoneNumber(value);
    }
}
