/*
 * Carries the JSON body for creating a local account; Jackson builds it through the private
 * creator, and callers read the four values through the getters.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto.localaccount;

import com.e1c.annotations.Nullable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class CreateLocalAccountRequest {

    private final String login;
    private final String password;
    @Nullable
    private final String telephone;
    @Nullable
    private final String email;

    /**
     * Only Jackson can build this object, because the constructor is private. Login and password
     * are required creator properties, so a body without either one fails to deserialize. A
     * missing telephone or email leaves that field null.
     */
    @JsonCreator
    private CreateLocalAccountRequest(
            @JsonProperty(value = "login", required = true) String login,
            @JsonProperty(value = "password", required = true) String password,
            @JsonProperty("telephone") @Nullable String telephone,
            @JsonProperty("email") @Nullable String email
    ) {
        this.login = login;
        this.password = password;
        this.telephone = telephone;
        this.email = email;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    @Nullable
    public String getTelephone() {
        return telephone;
    }

    @Nullable
    public String getEmail() {
        return email;
    }
}
