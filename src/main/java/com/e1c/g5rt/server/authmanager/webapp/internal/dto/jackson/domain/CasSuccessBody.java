/*
 * Mix-in for CasAuthenticationSuccess that binds the user, proxyGrantingTicket, proxies and
 * attributes keys of a successful CAS reply and ignores other keys.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class CasSuccessBody {
    @JsonProperty("user")
    private String user;
    @JsonProperty("proxyGrantingTicket")
    private String proxyGrantingTicket;
    @JsonProperty("proxies")
    private List<String> proxies;
    /**
     * Attributes bind as a flat map of string values. Under default settings each attribute value
     * in the JSON must be a scalar, not an array or an object.
     */
    @JsonProperty("attributes")
    private Map<String, String> attributes;

    /**
     * The four parameter types must match a constructor of CasAuthenticationSuccess for these
     * annotations to apply to it.
     */
    @JsonCreator
    CasSuccessBody(@JsonProperty("user") String user,
                   @JsonProperty("proxyGrantingTicket") String proxyGrantingTicket,
                   @JsonProperty("proxies") List<String> proxies,
                   @JsonProperty("attributes") Map<String, String> attributes) {

    }
}
