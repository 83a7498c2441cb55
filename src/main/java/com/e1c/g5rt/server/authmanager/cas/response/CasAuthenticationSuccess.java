package com.e1c.g5rt.server.authmanager.cas.response;

import java.util.List;
import java.util.Map;

/**
 * The user a CAS server vouched for, with the attributes it released.
 */
public final class CasAuthenticationSuccess {

    private final String user;
    private final Map<String, String> attributes;

    /**
     * The parameters follow the JSON mix-in's creator; the proxy data are not kept, as nothing
     * reads them.
     */
    public CasAuthenticationSuccess(String user, String proxyGrantingTicket, List<String> proxies,
            Map<String, String> attributes) {
        this.user = user;
        this.attributes = attributes == null ? Map.of() : attributes;
    }

    public String getUser() {
        return user;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
