package com.e1c.g5rt.server.auth.oidc;

import com.e1c.annotations.Nullable;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.util.MultiValueMap;

/**
 * Stand-in for the platform's OIDC library: a parsed authorization request ("/auth/oidc"), with the
 * mobile device parameters.
 *
 * @param clientId            "client_id"
 * @param redirectUri         "redirect_uri", an absolute URI
 * @param state               "state"
 * @param nonce               "nonce"
 * @param loginHint           "login_hint"
 * @param forceLogin          "force_login"=="true" or "prompt"=="login"
 * @param requestUri          the URI of the request itself (to restart the flow)
 * @param deviceId            "device_id"
 * @param deviceToken         "device_token"
 * @param supportedBiometrics "biometrics"
 */
public record OidcAuthRequest(String clientId, String redirectUri, @Nullable String state, @Nullable String nonce,
        @Nullable String loginHint, boolean forceLogin, URI requestUri, @Nullable String deviceId,
        @Nullable String deviceToken, @Nullable String supportedBiometrics) implements Serializable {

    /**
     * @throws InvalidOidcRequestException when client_id or redirect_uri is missing, redirect_uri is not an
     *                                     absolute URI, or the response type is not supported
     */
    public static OidcAuthRequest parse(MultiValueMap<String, String> parameters, URI requestUri,
            OidcResponseType responseType) {
        if (responseType != OidcResponseType.CODE) {
            throw new InvalidOidcRequestException("Unsupported response_type");
        }
        String clientId = required(parameters, "client_id");
        String redirectUri = required(parameters, "redirect_uri");
        try {
            if (!new URI(redirectUri).isAbsolute()) {
                throw new InvalidOidcRequestException("redirect_uri is not absolute");
            }
        } catch (URISyntaxException e) {
            throw new InvalidOidcRequestException("Malformed redirect_uri: " + e.getMessage());
        }
        return new OidcAuthRequest(clientId, redirectUri, parameters.getFirst("state"), parameters.getFirst("nonce"),
                parameters.getFirst("login_hint"),
                "true".equalsIgnoreCase(parameters.getFirst("force_login"))
                        || "login".equals(parameters.getFirst("prompt")),
                requestUri, parameters.getFirst("device_id"), parameters.getFirst("device_token"),
                parameters.getFirst("biometrics"));
    }

    public boolean isForceLogin() {
        return forceLogin;
    }

    public boolean isDeviceRequest() {
        return deviceId != null;
    }

    private static String required(MultiValueMap<String, String> parameters, String name) {
        String value = parameters.getFirst(name);
        if (value == null || value.isBlank()) {
            throw new InvalidOidcRequestException("Missing parameter " + name);
        }
        return value;
    }
}
