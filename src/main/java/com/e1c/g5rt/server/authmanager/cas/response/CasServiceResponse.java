/*
 * Pairs the failure and success parts of a validation answer. CasResponse counts the answer a
 * success just when the success part is non-null, so either field may hold null.
 */
package com.e1c.g5rt.server.authmanager.cas.response;

/**
 * The body of a validation answer: a failure or a success.
 */
public final class CasServiceResponse {

    private final CasAuthenticationFailure authenticationFailure;
    private final CasAuthenticationSuccess authenticationSuccess;

    public CasServiceResponse(CasAuthenticationFailure authenticationFailure,
            CasAuthenticationSuccess authenticationSuccess) {
        this.authenticationFailure = authenticationFailure;
        this.authenticationSuccess = authenticationSuccess;
    }

    public CasAuthenticationFailure getFailure() {
        return authenticationFailure;
    }

    public CasAuthenticationSuccess getSuccess() {
        return authenticationSuccess;
    }
}
