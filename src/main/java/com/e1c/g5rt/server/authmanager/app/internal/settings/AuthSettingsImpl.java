/*
 * Generates an RSA key pair once, in the constructor, and wraps it with a fixed issuer into the
 * OidcSettings that getOidcSettings returns each time. Each new instance gets a different key
 * pair, and the keys are not stored anywhere in this class.
 */
package com.e1c.g5rt.server.authmanager.app.internal.settings;

import com.e1c.g5rt.server.authmanager.app.api.settings.AuthSettings;
import com.e1c.g5rt.server.authmanager.app.api.settings.OidcSettings;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import org.springframework.stereotype.Service;

/**
 * Settings made at start: a fresh RSA 2048 key pair signs the id_tokens of this run.
 */
@Service("AuthManager.AuthSettings")
public final class AuthSettingsImpl implements AuthSettings {

    private static final String ISSUER = "authmanager";

    private final OidcSettings oidcSettings;

    public AuthSettingsImpl() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048 is the modulus size in bits.
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        this.oidcSettings = new OidcSettings(keys.getPublic(), keys.getPrivate(), ISSUER);
    }

    @Override
    public OidcSettings getOidcSettings() {
        return oidcSettings;
    }
}
