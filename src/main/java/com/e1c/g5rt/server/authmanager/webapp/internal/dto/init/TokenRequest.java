/*
 * Wraps one token string. Jackson writes it under the token key through the field annotation,
 * since the class has no getter.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto.init;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Запрос, содержащий токен
 */
public class TokenRequest {
    @JsonProperty(value = "token")
    private final String token;

    public TokenRequest(String token) {
        this.token = token;
    }
}
