package com.e1c.g5rt.utils.common.time;

import java.time.Instant;

/**
 * Stand-in for the platform's time service: the current instant (a bean, so tests can move time).
 */
public interface ITimeService {

    /** @return the current instant */
    Instant now();
}
