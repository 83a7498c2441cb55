package com.e1c.g5rt.server.authmanager.app.api.settings;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Keys that sign and verify id_tokens, and the issuer named in them.
 */
public record OidcSettings(PublicKey publicKey, PrivateKey privateKey, String issuer) {
}
