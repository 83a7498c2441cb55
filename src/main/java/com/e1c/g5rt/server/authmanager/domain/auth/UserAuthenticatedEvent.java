package com.e1c.g5rt.server.authmanager.domain.auth;

import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The user is signed in by {@code authentication}; the browser goes to {@code redirectUri}, which
 * carries the code of {@code authRecord} (null when no code was issued).
 */
public record UserAuthenticatedEvent(UserKey userKey, AuthMethod authentication, AuthRecord authRecord,
        String redirectUri) implements AuthEvent {
}
