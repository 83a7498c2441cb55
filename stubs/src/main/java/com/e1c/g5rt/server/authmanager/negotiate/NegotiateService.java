package com.e1c.g5rt.server.authmanager.negotiate;

import com.e1c.g5rt.appengine.core.variant.shared.identity.Identity;
import com.e1c.g5rt.usermanager.api.UserValidationException;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the Active Directory (Kerberos/SPNEGO) Negotiate service. The token is plain text that a
 * tester sends Base64-encoded in {@code Authorization: Negotiate <b64>}: "user@DOMAIN" is accepted as user
 * "user" of the configured AD account service ({@code standins.negotiate.service-id}); a text starting with
 * "continue:" asks for another round and gets a fresh random challenge; anything else is rejected.
 */
@Component("AuthManager.NegotiateService")
public final class NegotiateService {

    private static final Pattern PRINCIPAL = Pattern.compile("([^@\\s]+)@([^@\\s]+)");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String serviceId;

    public NegotiateService(@Value("${standins.negotiate.service-id:ad1}") String serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * @throws UserValidationException when the token is neither a principal nor a continuation
     */
    public NegotiateOutcome negotiate(byte[] token) {
        String text = new String(token, StandardCharsets.UTF_8).trim();
        if (text.startsWith("continue:")) {
            byte[] challenge = new byte[16];
            RANDOM.nextBytes(challenge);
            return NegotiateOutcome.continueWith(Base64.getEncoder().encodeToString(challenge));
        }
        Matcher principal = PRINCIPAL.matcher(text);
        if (!principal.matches()) {
            throw new UserValidationException("Negotiate token names no user@DOMAIN principal");
        }
        return NegotiateOutcome.accepted(new Identity(principal.group(1), serviceId));
    }
}
