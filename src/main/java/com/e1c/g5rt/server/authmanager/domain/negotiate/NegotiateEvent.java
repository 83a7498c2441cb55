package com.e1c.g5rt.server.authmanager.domain.negotiate;

import com.e1c.g5rt.appengine.core.variant.shared.identity.IIdentity;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The Negotiate exchange proved the given Windows identity.
 */
public record NegotiateEvent(IIdentity identity) implements AuthEvent {
}
