package com.e1c.g5rt.server.authmanager.domain.configuration;

import java.io.Serializable;

/**
 * An account service a client application allows for sign-in (type such as "LOCAL" or "CAS",
 * service id, and whether it needs a second factor; the last two may be null).
 */
public record AllowedAuthentication(String serviceType, String serviceId, Boolean secondFactorRequired)
        implements Serializable {
}
