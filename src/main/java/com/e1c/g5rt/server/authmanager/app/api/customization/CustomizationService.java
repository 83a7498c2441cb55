package com.e1c.g5rt.server.authmanager.app.api.customization;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.server.authmanager.domain.configuration.AuthConfiguration;

import reactor.core.publisher.Mono;

/**
 * Keeps the sign-in configurations that client applications register, under app tokens.
 */
public interface CustomizationService {

    /**
     * Checks the configuration and stores it; emits the new app token.
     */
    Mono<String> initAuthentication(AuthConfiguration configuration);

    /**
     * Emits the configuration stored under the token; empty when the token is null or unknown.
     */
    Mono<AuthConfiguration> resolveAppToken(@Nullable String appToken);
}
