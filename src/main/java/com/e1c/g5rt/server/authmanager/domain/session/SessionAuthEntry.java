package com.e1c.g5rt.server.authmanager.domain.session;

import java.io.Serializable;

/**
 * One sign-in method a client application allows: the method (one of the constants, matched
 * ignoring case), the account service's id ("" for none) and whether it needs a second factor.
 */
public final class SessionAuthEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Local login and password. */
    public static final String DEFAULT_METHOD = "LOCAL";
    public static final String LOCAL_ACCOUNT = DEFAULT_METHOD;
    public static final String PASSWORD = DEFAULT_METHOD;
    public static final String CAS_AUTHENTICATION = "CAS";
    public static final String ESIA_ENTRY = "ESIA";
    /** Active Directory by Negotiate. */
    public static final String NEGOTIATE = "ACTIVE_DIRECTORY";

    public final String method;
    public final String serviceId;
    public final boolean secondFactorRequired;

    public SessionAuthEntry(String method, String serviceId, boolean secondFactorRequired) {
        this.method = method;
        this.serviceId = serviceId == null ? "" : serviceId;
        this.secondFactorRequired = secondFactorRequired;
    }
}
