package com.e1c.g5rt.server.authmanager.domain.confirmation;

import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The contact confirmation is to complete; {@code completer} marks the contacts confirmed by
 * code in this session confirmed on the account, activating nothing.
 */
public record ContactsConfirmedEvent(ActivationCompleter completer) implements AuthEvent {
}
