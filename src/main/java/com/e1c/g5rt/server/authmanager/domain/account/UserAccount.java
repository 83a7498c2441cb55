package com.e1c.g5rt.server.authmanager.domain.account;

import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.login.LoginName;

import java.io.Serializable;

/**
 * A user found by login: key and login name.
 */
public record UserAccount(UserKey userKey, LoginName login) implements Serializable {
}
