package com.e1c.g5rt.server.authmanager.domain.secondfactor;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * A second factor code was sent.
 */
public record SecondFactorCodeSentEvent() implements AuthEvent {
}
