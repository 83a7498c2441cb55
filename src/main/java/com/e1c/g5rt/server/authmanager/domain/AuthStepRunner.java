package com.e1c.g5rt.server.authmanager.domain;

import com.e1c.g5rt.server.authmanager.domain.session.SessionData;

/**
 * Runs auth steps on the session's process data, the only way those data change.
 */
public final class AuthStepRunner {

    private AuthStepRunner() {
    }

    /**
     * Computes the step's result for the data's user, then the next data. A failing step leaves
     * the data as they were and hands its error back in the outcome.
     */
    public static <R> AuthStepOutcome<SessionData, R> run(AuthStep<SessionData, R> step, SessionData data) {
        try {
            R result = step.result(data.getUserKey());
            return new AuthStepOutcome<>(step.apply(result, data), result, null);
        } catch (RuntimeException e) {
            return new AuthStepOutcome<>(data, null, e);
        }
    }
}
