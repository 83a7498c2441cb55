package com.e1c.g5rt.server.authmanager.domain.event;

/**
 * Marker of a domain event: what a session command decided; the session applies it and the event
 * bus hands it to the handler mapped to its exact class.
 */
public interface AuthEvent {
}
