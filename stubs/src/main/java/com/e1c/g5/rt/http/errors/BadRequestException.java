package com.e1c.g5.rt.http.errors;

/**
 * Stand-in for the platform's HTTP library: the request is malformed (answered with 400).
 */
public class BadRequestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what is wrong with the request
     */
    public BadRequestException(String message) {
        super(message);
    }
}
