package com.e1c.g5rt.server.authmanager.domain.confirmation;

import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationCode;

import java.util.Set;

/**
 * Marks the given contacts of a user's account confirmed (activating the account, where the
 * completion is an activation).
 */
public interface ActivationCompleter {

    void complete(UserKey user, Set<ActivationCode> confirmed);
}
