package com.e1c.g5rt.server.authmanager.domain.registration;

import java.io.Serializable;
import java.util.UUID;

/**
 * The self-registration of an auth process: the user list new accounts go to.
 */
public final class RegistrationInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID userListId;

    public RegistrationInfo(UUID userListId) {
        this.userListId = userListId;
    }

    public UUID getUserListId() {
        return userListId;
    }
}
