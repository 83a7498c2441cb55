package com.e1c.g5rt.server.authmanager.domain.configuration;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * A client application's sign-in settings: the user lists to search, the default one, and the
 * allowed account services.
 */
public record AuthConfiguration(List<UUID> userListIds, UUID defaultUserListId,
        List<AllowedAuthentication> allowedAuthentications) implements Serializable {
}
