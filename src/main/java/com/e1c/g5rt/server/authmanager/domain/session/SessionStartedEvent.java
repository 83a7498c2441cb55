package com.e1c.g5rt.server.authmanager.domain.session;

import com.e1c.g5rt.server.authmanager.domain.configuration.AuthConfiguration;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * A session starts with the client application's settings and the error its request reports
 * ("auth_error", null when none).
 */
public record SessionStartedEvent(AuthConfiguration configuration, String authError) implements AuthEvent {
}
