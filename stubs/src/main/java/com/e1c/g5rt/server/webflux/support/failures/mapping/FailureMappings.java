package com.e1c.g5rt.server.webflux.support.failures.mapping;

import org.springframework.http.HttpStatus;

/**
 * Stand-in for the platform's WebFlux failure support: the usual failure statuses.
 */
public enum FailureMappings implements ErrorMapping {
    /** 400. */
    BAD_REQUEST(HttpStatus.BAD_REQUEST),
    /** 401. */
    UNAUTHORIZED(HttpStatus.UNAUTHORIZED),
    /** 401: the web session holds no sign-in state (new, expired or reset). */
    SESSION_NOT_FOUND(HttpStatus.UNAUTHORIZED),
    /** 403. */
    FORBIDDEN(HttpStatus.FORBIDDEN),
    /** 404. */
    NOT_FOUND(HttpStatus.NOT_FOUND),
    /** 409. */
    CONFLICT(HttpStatus.CONFLICT),
    /** 410. */
    GONE(HttpStatus.GONE),
    /** 503. */
    SERVICE_UNAVAILABLE(HttpStatus.SERVICE_UNAVAILABLE);

    private final HttpStatus status;

    FailureMappings(HttpStatus status) {
        this.status = status;
    }

    @Override
    public HttpStatus getStatus() {
        return status;
    }
}
