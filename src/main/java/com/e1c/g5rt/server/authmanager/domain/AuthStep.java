package com.e1c.g5rt.server.authmanager.domain;

/**
 * One step of an auth process: computes a result for the process's user, then derives the next
 * process data from it.
 *
 * @param <D> type of the process data
 * @param <R> type of the step's result
 */
public interface AuthStep<D, R> {

    /**
     * Computes the step's result for the process's user; {@code userKey} is null while no user is
     * known.
     */
    R result(UserKey userKey);

    /**
     * Returns the process data after this step; by default they stay as they are.
     */
    default D apply(R result, D data) {
        return data;
    }
}
