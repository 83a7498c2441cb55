package com.e1c.g5rt.server.authmanager.domain.secondfactor;

import com.e1c.g5rt.server.authmanager.domain.auth.AuthMethod;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The user passed every factor; {@code authMethod} is the first factor used.
 */
public record SecondFactorCompletedEvent(AuthMethod authMethod) implements AuthEvent {
}
