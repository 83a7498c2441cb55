/*
 * Reads one password property from a JSON body; instances come only from Jackson via the private
 * creator, with null when the property is missing.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto.localaccount;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class PasswordPayload {
    private final String password;

    @JsonCreator
    private PasswordPayload(
            @JsonProperty("password") String password
    ) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
