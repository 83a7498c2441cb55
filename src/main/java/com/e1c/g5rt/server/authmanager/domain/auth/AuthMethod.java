package com.e1c.g5rt.server.authmanager.domain.auth;

import java.io.Serializable;

/**
 * How a user proved the first factor: the method (a {@code SessionAuthEntry} name such as
 * "LOCAL" or "CAS", or "DEVICE") and the account service's id ("" when there is none).
 */
public record AuthMethod(String method, String serviceId) implements Serializable {
}
