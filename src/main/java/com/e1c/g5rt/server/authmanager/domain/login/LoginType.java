package com.e1c.g5rt.server.authmanager.domain.login;

/**
 * Kind of text a user typed as login.
 */
public enum LoginType {
    LOGIN,
    EMAIL,
    TELEPHONE
}
