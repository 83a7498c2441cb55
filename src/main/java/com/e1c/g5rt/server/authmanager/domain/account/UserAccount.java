package com.e1c.g5rt.server.authmanager.domain.account;

import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.login.LoginName;

import java.io.Serializable;

/**
 * A user found by login: key, login name, and whether the password cannot be used to sign in.
 */
public record UserAccount(UserKey userKey, LoginName login, boolean passwordDisabled) implements Serializable {
}
