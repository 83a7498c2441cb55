package com.e1c.g5rt.server.authmanager.domain.negotiate;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The Negotiate exchange goes on; the browser must answer this challenge.
 */
public record NegotiateRequestAcceptedEvent(String challenge) implements AuthEvent {
}
