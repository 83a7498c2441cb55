package com.e1c.g5rt.server.authmanager.domain.activation;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The started confirmation activates the account when it completes.
 */
public record ActivationRequestedEvent() implements AuthEvent {
}
