package com.e1c.g5rt.appengine.core.variant.shared.identity;

import java.io.Serializable;
import java.util.UUID;

/**
 * Stand-in for the platform's identity model: a user within a user list.
 *
 * @param userListId the user list
 * @param userId     the user
 */
public record UserId(UUID userListId, UUID userId) implements Serializable {
}
