/*
 * Wraps a user's login name text; the compact constructor refuses null, and of is a plain factory.
 */
package com.e1c.g5rt.server.authmanager.domain.login;

import java.io.Serializable;
import java.util.Objects;

/**
 * A user's login name.
 */
public record LoginName(String value) implements Serializable {

    public LoginName {
        Objects.requireNonNull(value, "value");
    }

    public static LoginName of(String value) {
        return new LoginName(value);
    }
}
