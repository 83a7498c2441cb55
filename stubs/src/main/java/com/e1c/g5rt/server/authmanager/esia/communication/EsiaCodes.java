package com.e1c.g5rt.server.authmanager.esia.communication;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Stand-in for ESIA's authorization code store: codes the stand-in page issues, each exchanged once by
 * {@link EsiaCommunication}.
 */
@Component("AuthManager.EsiaCodes")
public final class EsiaCodes {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Grant> grants = new ConcurrentHashMap<>();

    /** Issues a fresh code for the grant. */
    String issue(Grant grant) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String code = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        grants.put(code, grant);
        return code;
    }

    /** Takes the grant of a code; a code is found once only. */
    Optional<Grant> take(String code) {
        return Optional.ofNullable(grants.remove(code));
    }

    /**
     * What a code was issued for.
     *
     * @param user        the ESIA account name the tester signed in as
     * @param clientId    the client the code was issued to
     * @param redirectUri where the code was sent
     * @param scope       the scopes asked for, space-separated
     */
    record Grant(String user, String clientId, String redirectUri, String scope) {
    }
}
