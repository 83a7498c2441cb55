/*
 * Holds the second-factor confirmation code a client sends. Jackson builds it through the private
 * creator from the secondFactorCode key and ignores any other keys, and callers read the code back
 * unchanged.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Запрос с просьбой войти по второму фактору
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class SecondFactorRequest {

    /**
     * Код подтверждения второго фактора
     */
    private final String secondFactorCode;

    /**
     * Under default Jackson settings, a body without the secondFactorCode key gives a null code.
     */
    @JsonCreator
    private SecondFactorRequest(@JsonProperty("secondFactorCode") String secondFactorCode) {
        this.secondFactorCode = secondFactorCode;
    }

    public String getSecondFactorCode() {
        return secondFactorCode;
    }
}
