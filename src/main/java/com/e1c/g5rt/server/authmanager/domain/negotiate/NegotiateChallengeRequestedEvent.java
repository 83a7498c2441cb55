package com.e1c.g5rt.server.authmanager.domain.negotiate;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

import java.util.List;

/**
 * The browser sent no Negotiate token; it must be asked for one with these challenges.
 */
public record NegotiateChallengeRequestedEvent(List<String> challenges) implements AuthEvent {
}
