package com.e1c.g5rt.server.authmanager.cas;

import com.e1c.g5rt.server.authmanager.cas.response.CasAuthenticationSuccess;

/**
 * Client of one CAS server: its endpoints, ticket check and the identity it vouches for.
 */
public final class CasProvider {

    /** Service tickets start with this prefix (CAS protocol). */
    private static final String TICKET_PREFIX = "ST-";
    /** Longest service ticket accepted (the protocol recommends supporting 256 characters). */
    private static final int MAX_TICKET_LENGTH = 256;

    private final String serverUrl;
    private final String serviceId;

    CasProvider(String serverUrl, String serviceId) {
        this.serverUrl = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
        this.serviceId = serviceId;
    }

    public String getLoginUrl() {
        return serverUrl + "/login";
    }

    public String getValidateUrl() {
        return serverUrl + "/p3/serviceValidate";
    }

    /**
     * The server's logout URL; the caller adds the service to return to, so the path is not used.
     */
    public String getLogoutUrl(String path) {
        return serverUrl + "/logout";
    }

    /**
     * The issuer of identities from this server: the account service id.
     */
    public String getIssuer() {
        return serviceId;
    }

    /**
     * Tells whether the ticket has the form of a service ticket.
     */
    public boolean isTicketValid(CasTicket ticket) {
        String value = ticket.getValue();
        return value.startsWith(TICKET_PREFIX) && value.length() > TICKET_PREFIX.length()
                && value.length() <= MAX_TICKET_LENGTH && value.chars().noneMatch(Character::isWhitespace);
    }

    /**
     * The account id the server vouched for: its user name.
     */
    public String getAccountIdentifier(CasAuthenticationSuccess success) {
        return success.getUser();
    }
}
