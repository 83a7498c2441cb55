package com.e1c.g5rt.server.authmanager.app.api.settings;

/**
 * Settings of the sign-in server.
 */
public interface AuthSettings {

    /**
     * The id_token signing keys and issuer.
     */
    OidcSettings getOidcSettings();
}
