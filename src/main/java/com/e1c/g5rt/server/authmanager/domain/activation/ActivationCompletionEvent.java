package com.e1c.g5rt.server.authmanager.domain.activation;

import com.e1c.g5rt.server.authmanager.domain.confirmation.ActivationCompleter;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;

/**
 * The confirmation is to complete; {@code completer} activates the account.
 */
public record ActivationCompletionEvent(ActivationCompleter completer) implements AuthEvent {
}
