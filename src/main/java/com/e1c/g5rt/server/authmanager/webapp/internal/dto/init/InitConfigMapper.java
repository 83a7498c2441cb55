/*
 * Converts a deserialized InitConfig into the domain AuthConfiguration. It passes the user list
 * IDs and the default ID through, and maps each ServiceInfo to an AllowedAuthentication in list
 * order.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto.init;

import com.e1c.g5rt.server.authmanager.domain.configuration.AllowedAuthentication;
import com.e1c.g5rt.server.authmanager.domain.configuration.AuthConfiguration;

import java.util.stream.Collectors;

public final class InitConfigMapper {
    private InitConfigMapper() {
        // Do nothing
    }

    /**
     * The allowed-authentications list must be non-null, because stream() is called on it
     * directly. An empty list maps to an empty list of AllowedAuthentication.
     */
    public static AuthConfiguration toConfiguration(InitConfig initConfig) {
        return new AuthConfiguration(
                initConfig.getUserListIds(),
                initConfig.getDefaultUserListId(),
                initConfig.getAllowedAuthentications().stream()
                        .map(InitConfigMapper::toAllowedAuthentication)
                        .collect(Collectors.toList())
        );
    }

    /**
     * Copies service type, service ID and the second-factor flag, in that argument order.
     */
    private static AllowedAuthentication toAllowedAuthentication(ServiceInfo serviceInfo) {
        return new AllowedAuthentication(
                serviceInfo.getServiceType(),
                serviceInfo.getServiceId(),
                serviceInfo.getSecondFactorRequired()
        );
    }
}
