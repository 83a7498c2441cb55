package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import com.e1c.g5.i18n.ILocalizedStringSupplier;

import java.util.List;

/**
 * Stand-in for the platform's WebFlux failure support: the request needs authentication; the
 * error handler answers 401 with one {@code WWW-Authenticate} header per challenge.
 */
public class UnauthorizedException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    private final List<String> challenges;

    /**
     * @param messageSupplier the message
     * @param challenges      {@code WWW-Authenticate} values, e.g. {@code "Negotiate"}
     */
    public UnauthorizedException(ILocalizedStringSupplier messageSupplier, List<String> challenges) {
        super(messageSupplier);
        this.challenges = List.copyOf(challenges);
    }

    /** @return the {@code WWW-Authenticate} values */
    public List<String> getChallenges() {
        return challenges;
    }
}
