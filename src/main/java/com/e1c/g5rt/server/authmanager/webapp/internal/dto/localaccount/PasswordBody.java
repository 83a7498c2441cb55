/*
 * Reads a single password property from a JSON body; Jackson builds it through the private creator
 * and leaves the password null when the property is absent.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto.localaccount;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class PasswordBody {
    private final String password;

    @JsonCreator
    private PasswordBody(
            @JsonProperty("password") String password
    ) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
