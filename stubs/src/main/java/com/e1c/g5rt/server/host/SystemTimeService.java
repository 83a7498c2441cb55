package com.e1c.g5rt.server.host;

import com.e1c.g5rt.utils.common.time.ITimeService;

import java.time.Clock;
import java.time.Instant;

/**
 * Stand-in for the platform's time service: the time of a {@link Clock}.
 */
public final class SystemTimeService implements ITimeService {

    private final Clock clock;

    /**
     * @param clock the clock to read
     */
    public SystemTimeService(Clock clock) {
        this.clock = clock;
    }

    @Override
    public Instant now() {
        return clock.instant();
    }
}
