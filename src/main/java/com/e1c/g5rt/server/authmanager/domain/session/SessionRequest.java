package com.e1c.g5rt.server.authmanager.domain.session;

import com.e1c.g5rt.server.authmanager.domain.configuration.AuthConfiguration;

import java.io.Serializable;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * What starts a session: the client application's settings and the parameters of its OIDC request.
 */
public record SessionRequest(AuthConfiguration configuration, MultiValueMap<String, String> oidcParams)
        implements Serializable {

    public static SessionRequest of(AuthConfiguration configuration, MultiValueMap<String, String> oidcParams) {
        return new SessionRequest(configuration, new LinkedMultiValueMap<>(oidcParams));
    }
}
