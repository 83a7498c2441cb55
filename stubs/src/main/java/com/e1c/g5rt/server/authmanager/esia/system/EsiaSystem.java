package com.e1c.g5rt.server.authmanager.esia.system;

import com.e1c.g5rt.usermanager.api.IEsiaAccountServiceCapabilities;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the ESIA system settings: the scopes a sign-in asks ESIA for are those configured for the
 * account service.
 */
@Component("AuthManager.EsiaSystem")
public final class EsiaSystem {

    /**
     * @throws EsiaSystemError when the service has no scopes configured
     */
    public List<String> requiredScopes(IEsiaAccountServiceCapabilities capabilities) {
        List<String> scopes = capabilities.scopes();
        if (scopes == null || scopes.isEmpty()) {
            throw new EsiaSystemError("No scopes are configured for the ESIA service of client "
                    + capabilities.clientId());
        }
        return List.copyOf(scopes);
    }
}
