package com.e1c.g5rt.server.authmanager.domain;

/**
 * What running an {@link AuthStep} gave: the data to keep, the result, or the error that stopped
 * the step (then the data are the ones the step started with).
 *
 * @param <D> type of the process data
 * @param <R> type of the step's result
 */
public final class AuthStepOutcome<D, R> {

    private final D data;
    private final R result;
    private final RuntimeException error;

    AuthStepOutcome(D data, R result, RuntimeException error) {
        this.data = data;
        this.result = result;
        this.error = error;
    }

    public D getData() {
        return data;
    }

    public R getResult() {
        return result;
    }

    /**
     * The failure of the step, or null when it succeeded.
     */
    public RuntimeException getError() {
        return error;
    }
}
