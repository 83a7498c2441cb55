package com.e1c.g5rt.server.instance.lifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the server instance lifecycle: the logger of start and stop steps.
 */
public final class LifecycleLogging {

    /** Logger "lifecycle". */
    public static final Logger LOGGER = LoggerFactory.getLogger("lifecycle");

    private LifecycleLogging() {
    }
}
