package com.e1c.g5rt.appengine.core.variant.shared.identity;

import java.io.Serializable;

/**
 * Stand-in for the platform's identity model: the signed-in user kept in the web session.
 *
 * @param userId      the user
 * @param name        login name
 * @param displayName name to show
 */
public record UserPrincipal(UserId userId, String name, String displayName) implements Serializable {
}
