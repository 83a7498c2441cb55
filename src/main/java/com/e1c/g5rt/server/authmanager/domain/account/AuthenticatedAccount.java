package com.e1c.g5rt.server.authmanager.domain.account;

import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.login.LoginName;

/**
 * A user the session goes on with, and the user's login.
 */
public record AuthenticatedAccount(UserKey userKey, LoginName loginName) {
}
