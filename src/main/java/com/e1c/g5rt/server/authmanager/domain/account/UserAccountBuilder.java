package com.e1c.g5rt.server.authmanager.domain.account;

import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.login.LoginName;

/**
 * Builds a {@link UserAccount}.
 */
public final class UserAccountBuilder {

    private UserKey userKey;
    private LoginName login;

    public UserAccountBuilder userKey(UserKey key) {
        this.userKey = key;
        return this;
    }

    public UserAccountBuilder login(LoginName name) {
        this.login = name;
        return this;
    }

    public UserAccountBuilder passwordDisabled(boolean disabled) {
        // nothing reads whether the password is disabled, so the flag is not kept
        return this;
    }

    public UserAccount build() {
        return new UserAccount(userKey, login);
    }
}
