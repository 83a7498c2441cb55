package com.e1c.g5rt.server.authmanager.domain.secondfactor;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.usermanager.api.SecondFactorType;

/**
 * The second factor code sent by the given channel was right.
 */
public record SecondFactorCodeAcceptedEvent(SecondFactorType type) implements AuthEvent {
}
