package com.e1c.g5rt.server.authmanager.domain.auth;

import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest2;
import com.e1c.g5rt.server.authmanager.domain.UserKey;

import java.io.Serializable;

/**
 * An issued authorization code ({@code id}) with the user and request it was issued for.
 */
public record AuthRecord(String id, UserKey userKey, OidcAuthRequest2 request) implements Serializable {
}
