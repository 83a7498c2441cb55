package com.e1c.g5rt.server.webflux.support.failures.mapping;

import org.springframework.http.HttpStatus;

/**
 * Stand-in for the platform's WebFlux failure support: the HTTP status a failure is answered with.
 */
public interface ErrorMapping {

    /** @return the status */
    HttpStatus getStatus();
}
