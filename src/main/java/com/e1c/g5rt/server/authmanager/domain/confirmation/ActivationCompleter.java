package com.e1c.g5rt.server.authmanager.domain.confirmation;

import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationCode;

import java.util.Set;

/**
 * Activates a user's account once the given contacts are confirmed.
 */
public interface ActivationCompleter {

    void complete(UserKey user, Set<ActivationCode> confirmed);
}
