/*
 * Mix-in for CasAuthenticationFailure that binds the code and description keys of a CAS failure
 * and ignores any others.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain;

import com.e1c.g5rt.server.authmanager.cas.response.CasErrorCode;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class CasFailureBody {

    /**
     * Routes the code property through CasErrorCodeDeserializer, which passes its raw text to
     * CasErrorCode.fromCode.
     */
    @JsonDeserialize(using = CasErrorCodeDeserializer.class)
    private CasErrorCode code;
    @JsonProperty("description")
    private String description;

    @JsonCreator
    CasFailureBody(@JsonProperty("code") CasErrorCode code,
                   @JsonProperty("description") String description) {

    }
}
