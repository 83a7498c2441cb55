package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * A device of a device request (its id, token and supported biometrics) and the random nonce it
 * must sign ({@code challenge}).
 */
public record DeviceChallenge(String deviceId, String deviceToken, String supportedBiometrics, String challenge)
        implements Serializable {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The device named by a device request, with a fresh nonce.
     */
    public static DeviceChallenge of(OidcAuthRequest request) {
        return new DeviceChallenge(request.deviceId(), request.deviceToken(), request.supportedBiometrics(),
                nonce());
    }

    /**
     * The same device with a fresh nonce.
     */
    public DeviceChallenge renew() {
        return new DeviceChallenge(deviceId, deviceToken, supportedBiometrics, nonce());
    }

    public String getSupportedBiometrics() {
        return supportedBiometrics;
    }

    public boolean isBiometricsAvailable() {
        return supportedBiometrics != null && !supportedBiometrics.isBlank()
                && !"none".equalsIgnoreCase(supportedBiometrics);
    }

    private static String nonce() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
