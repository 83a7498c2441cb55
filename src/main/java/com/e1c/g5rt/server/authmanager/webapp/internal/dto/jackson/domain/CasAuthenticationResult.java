/*
 * Mix-in for CasServiceResponse that names the two keys of a CAS authentication result,
 * authenticationFailure and authenticationSuccess, and ignores any other keys.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain;

import com.e1c.g5rt.server.authmanager.cas.response.CasAuthenticationFailure;
import com.e1c.g5rt.server.authmanager.cas.response.CasAuthenticationSuccess;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class CasAuthenticationResult {
    @JsonProperty("authenticationFailure")
    private CasAuthenticationFailure authenticationFailure;
    @JsonProperty("authenticationSuccess")
    private CasAuthenticationSuccess authenticationSuccess;

    /**
     * Only this constructor's annotations matter, because Jackson copies them onto the target
     * constructor with the same parameter types. Under default settings a missing key gives null
     * for that argument.
     */
    @JsonCreator
    CasAuthenticationResult(@JsonProperty("authenticationFailure") CasAuthenticationFailure authenticationFailure,
                            @JsonProperty("authenticationSuccess") CasAuthenticationSuccess authenticationSuccess) {

    }
}
