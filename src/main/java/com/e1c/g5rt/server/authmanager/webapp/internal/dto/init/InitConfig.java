/*
 * Carries the authentication setup read from JSON with kebab-case keys: the user list IDs to
 * authenticate among, a default list ID, and the services allowed for authentication as
 * ServiceInfo entries. Unknown keys are ignored, and InitConfigMapper converts the result into an
 * AuthConfiguration.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto.init;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.UUID;

/**
 * Модель конфигурации, используемая для десериализации.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class InitConfig {

    /**
     * Идентификаторы списков пользователей, среди которых происходит аутентификация.
     */
    private final List<UUID> userListIds;

    /**
     * Идентификатор списка пользователей по умолчанию.
     */
    private final UUID defaultUserListId;

    /**
     * Сервисы аутентификации, которые можно использовать при аутентификации.
     */
    private final List<ServiceInfo> allowedAuthentications;

    /**
     * Each value is stored as given, with no checks. Under default Jackson settings an absent key
     * leaves its field null, and nothing here requires the default ID to appear among
     * user-list-ids.
     */
    @JsonCreator
    public InitConfig(
            @JsonProperty(value = "user-list-ids") List<UUID> userListIds,
            @JsonProperty(value = "default-user-list-id") UUID defaultUserListId,
            @JsonProperty(value = "allowed-authentications") List<ServiceInfo> allowedAuthentications) {
        this.userListIds = userListIds;
        this.defaultUserListId = defaultUserListId;
        this.allowedAuthentications = allowedAuthentications;
    }

    public List<UUID> getUserListIds() {
        return userListIds;
    }

    public UUID getDefaultUserListId() {
        return defaultUserListId;
    }

    public List<ServiceInfo> getAllowedAuthentications() {
        return allowedAuthentications;
    }
}
