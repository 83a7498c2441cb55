package com.e1c.g5rt.server.webflux.support.failures.mapping;

import com.e1c.annotations.Nullable;

import java.util.List;
import java.util.Locale;

import org.springframework.http.ResponseEntity;
import org.springframework.web.server.ServerWebExchange;

/**
 * Stand-in for the platform's WebFlux failure support: turns a failure into an error response.
 */
public interface FailureHandler {

    /**
     * @param failure  the failure
     * @param locales  the client's locales, most preferred first
     * @param exchange the request, or null outside a request
     * @return status, headers and body to answer with
     */
    ResponseEntity<ErrorResponse> handle(Throwable failure, List<Locale> locales, @Nullable ServerWebExchange exchange);

    /**
     * @param failure the failure
     * @return whether it is the server's fault (logged as an error)
     */
    boolean isServerError(Throwable failure);
}
