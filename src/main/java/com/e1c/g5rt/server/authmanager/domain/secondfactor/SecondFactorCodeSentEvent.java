package com.e1c.g5rt.server.authmanager.domain.secondfactor;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.usermanager.api.SecondFactorType;

/**
 * A second factor code was sent by the given channel.
 */
public record SecondFactorCodeSentEvent(SecondFactorType type) implements AuthEvent {
}
