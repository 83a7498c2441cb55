/*
 * Sends and checks second-factor sign-in codes, keeping at most one pending code per user id in a
 * concurrent map held by this component. chooseSecondFactor picks the channel and calls
 * sendNewCode, which generates a code, sends it through ContactMessenger and only then stores it
 * with its expiry. sendCode resends on the pending code's channel or chooses again when none is
 * pending. checkCode checks format, then expiry, then the digits, and removes the entry on success
 * or expiry.
 */
package com.e1c.g5rt.server.authmanager.app.internal.secondfactor;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.server.authmanager.app.internal.delivery.ContactMessenger;
import com.e1c.g5rt.server.authmanager.domain.AuthStep;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ConfirmationCode;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorCodeAcceptedEvent;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorCodeFormatException;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorCodeRejectedException;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorCodeSentEvent;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorStateException;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorUnavailableException;
import com.e1c.g5rt.server.authmanager.domain.session.SessionData;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.SecondFactorType;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Chooses a user's second factor (SMS or e-mail), sends 6-digit sign-in codes through the user
 * list's gateway and checks them: each code is kept per user for 5 minutes.
 */
@Component("AuthManager.SecondFactorRouter")
public final class SecondFactorRouter {

    /**
     * One length serves both the generated codes and the format check of entered codes.
     */
    private static final int CODE_LENGTH = 6;
    /**
     * Added to the time service's clock at sending to get the expiry.
     */
    private static final Duration VALIDITY = Duration.ofMinutes(5);

    /**
     * Keyed by user id alone: each new send replaces the earlier entry, so only the latest code
     * can be accepted.
     */
    private final Map<UUID, PendingCode> pending = new ConcurrentHashMap<>();
    private final ContactMessenger messenger;
    private final ITimeService timeService;

    public SecondFactorRouter(ContactMessenger messenger, ITimeService timeService) {
        this.messenger = messenger;
        this.timeService = timeService;
    }

    /**
     * Step that picks the user's second factor, sends a code by it and gives its type.
     */
    public AuthStep<SessionData, SecondFactorType> chooseSecondFactor(IUser user) {
        return userKey -> {
            // A type set on the user limits the choice to it; otherwise SMS is tried before
            // e-mail.
            SecondFactorType preferred = user.secondFactorAuthentication().type();
            List<SecondFactorType> candidates = preferred != null
                    ? List.of(preferred) : List.of(SecondFactorType.SMS, SecondFactorType.EMAIL);
            // Example: no preferred type, an account with only an e-mail, and a list with an SMTP
            // gateway; SMS fails for lack of a telephone, so EMAIL is picked.
            SecondFactorType type = candidates.stream()
                    .filter(t -> contact(user, t) != null
                            && ContactMessenger.canSend(user.userList(), t == SecondFactorType.SMS))
                    .findFirst()
                    .orElseThrow(() -> new SecondFactorUnavailableException("User " + user.id()
                            + " has no contact with a gateway for the second factor " + candidates));
            // If sending fails this throws and no code is stored.
            sendNewCode(user, type);
            return type;
        };
    }

    /**
     * Sends a new code by the channel of the pending one (or a newly chosen one).
     */
    public AuthEvent sendCode(IUser user) {
        PendingCode current = pending.get(user.id());
        if (current == null) {
            // No pending entry (never sent, expired or used) means a full choice again; the step
            // ignores the key, so null is passed.
            chooseSecondFactor(user).result(null);
        } else {
            // Resends on the same channel; the new code replaces the old one and restarts the 5
            // minutes.
            sendNewCode(user, current.type());
        }
        return new SecondFactorCodeSentEvent();
    }

    /**
     * Checks the entered code against the user's pending one.
     */
    public AuthEvent checkCode(IUser user, String code) {
        // Example: "12345" or "12345a" is refused here, before the map is read, so a malformed
        // entry leaves the pending code alone.
        if (code == null || code.length() != CODE_LENGTH || !code.chars().allMatch(c -> c >= '0' && c <= '9')) {
            throw new SecondFactorCodeFormatException("The second factor code must be " + CODE_LENGTH + " digits");
        }
        PendingCode sent = pending.get(user.id());
        // isAfter keeps a code valid at exactly its expiry instant; an expired entry is removed so
        // the next sendCode chooses a channel again.
        if (sent == null || timeService.now().isAfter(sent.expires())) {
            pending.remove(user.id());
            throw new SecondFactorStateException("No valid second factor code was sent to user " + user.id());
        }
        // Removed on success, so each code is accepted once.
        if (sent.code().equals(code)) {
            pending.remove(user.id());
            return new SecondFactorCodeAcceptedEvent();
        }
        // A wrong code leaves the entry in place, so the user can try again until it expires.
        throw new SecondFactorCodeRejectedException("Wrong second factor code");
    }

    private void sendNewCode(IUser user, SecondFactorType type) {
        String code = ConfirmationCode.generate(CODE_LENGTH).value();
        String contact = contact(user, type);
        // A missing contact or a list without the gateway (send returns false) throws, and the put
        // below is skipped, so any earlier pending code stays.
        if (contact == null || !messenger.send(user.userList(), type == SecondFactorType.SMS, contact,
                "Код для входа", "Код для входа: " + code)) {
            throw new SecondFactorUnavailableException("User " + user.id() + " cannot get a code by " + type);
        }
        // Stored only after the message went out, with the expiry counted from now.
        pending.put(user.id(), new PendingCode(type, code, timeService.now().plus(VALIDITY)));
    }

    @Nullable
    private static String contact(IUser user, SecondFactorType type) {
        var account = user.localAccount();
        // Users without a local account have no contact, so the candidate filter drops every
        // channel for them.
        if (account == null) {
            return null;
        }
        return type == SecondFactorType.SMS ? account.telephone() : account.email();
    }

    /**
     * A sent code with its channel and expiry.
     */
    private record PendingCode(SecondFactorType type, String code, Instant expires) {
    }
}
