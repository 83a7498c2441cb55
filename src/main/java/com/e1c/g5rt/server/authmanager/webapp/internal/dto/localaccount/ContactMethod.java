package com.e1c.g5rt.server.authmanager.webapp.internal.dto.localaccount;

/**
 * Допустимые способы связи для аккаунта
 */
public enum ContactMethod {
    /**
     * Constant names are the JSON values, e.g. "TELEPHONE"; renaming one changes the wire format.
     */
    TELEPHONE,
    EMAIL
}
