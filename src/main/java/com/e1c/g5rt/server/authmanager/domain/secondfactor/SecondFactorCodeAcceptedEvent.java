package com.e1c.g5rt.server.authmanager.domain.secondfactor;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The second factor code was right.
 */
public record SecondFactorCodeAcceptedEvent() implements AuthEvent {
}
