/*
 * An immutable pair of user id and list id that refuses nulls when built, so equals, hashCode and
 * toString never meet a null field. Two keys are equal only when both ids match, which lets the
 * key serve as a map key and in session data.
 */
package com.e1c.g5rt.server.authmanager.domain;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * Identifies a user: the user's id together with the id of the user list that holds the user.
 */
public final class UserKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID userId;
    private final UUID userListId;

    private UserKey(UUID userId, UUID userListId) {
        this.userId = Objects.requireNonNull(userId, "userId");
        this.userListId = Objects.requireNonNull(userListId, "userListId");
    }

    public static UserKey of(UUID userId, UUID userListId) {
        return new UserKey(userId, userListId);
    }

    public UUID getUserId() {
        return userId;
    }

    public UUID getUserListId() {
        return userListId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey other && other.userId.equals(userId)
                && other.userListId.equals(userListId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, userListId);
    }

    @Override
    public String toString() {
        // The list id comes first: list L and user U print as L/U.
        return userListId + "/" + userId;
    }
}
