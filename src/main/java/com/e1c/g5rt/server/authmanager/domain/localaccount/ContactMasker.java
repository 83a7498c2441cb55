package com.e1c.g5rt.server.authmanager.domain.localaccount;

/**
 * Hides most of a contact so it can be shown to someone who only typed a login.
 */
public final class ContactMasker {

    private ContactMasker() {
    }

    /**
     * Keeps the first and last character of the part before "@" and the domain: j******e@example.com.
     */
    public static String maskEmail(String email) {
        int at = email.lastIndexOf('@');
        String local = at < 0 ? email : email.substring(0, at);
        return mask(local, 1, local.length() > 2 ? 1 : 0) + (at < 0 ? "" : email.substring(at));
    }

    /**
     * Keeps the first two and the last two characters: +7*******45.
     */
    public static String maskTelephone(String telephone) {
        return telephone.length() > 4 ? mask(telephone, 2, 2) : mask(telephone, 0, 0);
    }

    private static String mask(String text, int head, int tail) {
        return text.substring(0, Math.min(head, text.length()))
                + "*".repeat(Math.max(0, text.length() - head - tail))
                + text.substring(Math.max(head, text.length() - tail));
    }
}
