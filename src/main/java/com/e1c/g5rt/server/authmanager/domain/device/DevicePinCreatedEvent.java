package com.e1c.g5rt.server.authmanager.domain.device;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * A new PIN was chosen and confirmed.
 */
public record DevicePinCreatedEvent() implements AuthEvent {
}
