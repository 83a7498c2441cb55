/*
 * Mix-in for CasResponse that binds the top-level serviceResponse key of a CAS reply and ignores
 * other keys. The content of that key is left to the CasServiceResponse mix-in.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain;

import com.e1c.g5rt.server.authmanager.cas.response.CasServiceResponse;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class CasServiceResponseEnvelope {
    @JsonProperty("serviceResponse")
    private CasServiceResponse serviceResponse;

    @JsonCreator
    CasServiceResponseEnvelope(@JsonProperty("serviceResponse") CasServiceResponse serviceResponse) {

    }
}
