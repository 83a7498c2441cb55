/*
 * Makes codes of random decimal digits from one shared SecureRandom; the record only holds the
 * resulting string.
 */
package com.e1c.g5rt.server.authmanager.domain.confirmation;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 * A random digit code sent to a user's contact.
 */
public record ConfirmationCode(String value) implements Serializable {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static ConfirmationCode generate(int length) {
        var digits = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(10) gives 0 to 9 evenly, so a length of 6 yields one of 1,000,000 codes.
            digits.append(RANDOM.nextInt(10));
        }
        return new ConfirmationCode(digits.toString());
    }
}
