/*
 * Each public method only builds an event or step and hands it a private callback (send, verify or
 * confirm), so sending, checking and saving go through the event rather than happening here. send
 * picks a user list, delivers the code through ContactMessenger and records it in pending under
 * its type and contact. verify consumes that record. confirm writes activation and confirmed
 * contacts to the account and saves the user. Codes live in this instance's memory, so a code must
 * be sent before it can be verified, and a new send for the same contact replaces the earlier
 * code.
 */
package com.e1c.g5rt.server.authmanager.app.internal.confirmation;

import com.e1c.g5rt.server.authmanager.app.api.confirmation.ConfirmationSendException;
import com.e1c.g5rt.server.authmanager.app.api.confirmation.ConfirmationService;
import com.e1c.g5rt.server.authmanager.app.api.confirmation.ConfirmationValidationException;
import com.e1c.g5rt.server.authmanager.app.internal.customization.CustomizationServiceImpl;
import com.e1c.g5rt.server.authmanager.app.internal.delivery.ContactMessenger;
import com.e1c.g5rt.server.authmanager.domain.AuthStep;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationCode;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationCompletionEvent;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationOption;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationRequestedEvent;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ConfirmationAttemptsException;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ConfirmationCode;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ConfirmationCodeEnteredEvent;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ConfirmationCodeException;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ConfirmationCodeRequestedEvent;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ConfirmationRequestException;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ConfirmationStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ContactsConfirmedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.session.SessionData;
import com.e1c.g5rt.server.authmanager.webapp.internal.IMessageList;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserList;
import com.e1c.g5rt.usermanager.api.IUserLocalAccount;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Sends confirmation codes through the gateways of the contact's user list, keeps each code per
 * (type, contact) for 5 minutes and 3 attempts, and activates accounts.
 */
@Service("AuthManager.ConfirmationService")
public final class ConfirmationServiceImpl implements ConfirmationService {

    /**
     * Wrong entries allowed per sent code; the third wrong entry discards the code.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Counted from the moment a code is sent; each resend restarts it.
     */
    private static final Duration VALIDITY = Duration.ofMinutes(5);
    private static final String SUBJECT = "Код подтверждения";

    /**
     * Sent codes are keyed by key(type, contact), so two users sharing a contact share one pending
     * code, and a code sent by telephone cannot be verified as an e-mail code.
     */
    private final Map<String, PendingCode> pending = new ConcurrentHashMap<>();
    private final IUserManagerFacade userManager;
    private final ContactMessenger messenger;
    private final CustomizationServiceImpl customization;
    private final ITimeService timeService;

    public ConfirmationServiceImpl(IUserManagerFacade userManager, ContactMessenger messenger,
            CustomizationServiceImpl customization, ITimeService timeService) {
        this.userManager = userManager;
        this.messenger = messenger;
        this.customization = customization;
        this.timeService = timeService;
    }

    @Override
    public AuthStep<SessionData, List<ActivationOption>> getActivationOptions() {
        // The step's argument is the process's user key, and findUser throws when it is null or
        // the user is missing. Without a local account there is nothing to confirm, so the list is
        // empty. Otherwise the list holds the telephone and then the e-mail, each flagged while
        // still unconfirmed.
        return userKey -> {
            var account = findUser(userKey).localAccount();
            if (account == null) {
                return List.of();
            }
            return List.of(
                    new ActivationOption(ActivationCode.TELEPHONE, account.telephone(),
                            !account.isTelephoneConfirmed()),
                    new ActivationOption(ActivationCode.EMAIL, account.email(), !account.isEmailConfirmed()));
        };
    }

    @Override
    public AuthEvent verifyCode(ActivationCode type, String code) {
        return new ConfirmationCodeEnteredEvent(type, code, this::verify);
    }

    @Override
    public AuthEvent completeActivation() {
        // Activation and plain confirmation share confirm and differ only in whether the account
        // is activated before its contacts are marked.
        return new ActivationCompletionEvent((user, confirmed) -> confirm(user, confirmed, true));
    }

    @Override
    public AuthEvent completeConfirmation() {
        return new ContactsConfirmedEvent((user, confirmed) -> confirm(user, confirmed, false));
    }

    @Override
    public AuthEvent sendCode(ActivationCode type, ConfirmationCode code) {
        return new ConfirmationCodeRequestedEvent(type, code, this::send);
    }

    @Override
    public AuthEvent startConfirmation(UserKey userKey, boolean passwordRequired) {
        return new ConfirmationStartedEvent(userKey);
    }

    @Override
    public AuthEvent startActivation() {
        return new ActivationRequestedEvent();
    }

    @Override
    public AuthEvent requestActivation(ActivationCode type, ConfirmationCode code) {
        return sendCode(type, code);
    }

    /**
     * A contact the session already knows is used as is, with no confirmedOnly check; otherwise
     * the account's contact is looked up. The code is recorded only after the messenger reports
     * success, so a failed send leaves any earlier pending code in place. The method returns the
     * contact it actually used.
     */
    private String send(ActivationCode type, UserKey userKey, String known, boolean confirmedOnly,
            ConfirmationCode code) {
        boolean telephone = type == ActivationCode.TELEPHONE;
        String contact = known != null ? known : contactOf(findUser(userKey).localAccount(), telephone, confirmedOnly);
        IUserList list = findUserList(type, contact).orElseThrow(() -> new ConfirmationSendException(
                "No user list with a " + (telephone ? "SMS" : "mail") + " gateway serves " + contact));
        if (!messenger.send(list, telephone, contact, SUBJECT, "Код подтверждения: " + code.value())) {
            throw new ConfirmationSendException("User list " + list.id() + " has no "
                    + (telephone ? "SMS" : "mail") + " gateway to send a code to " + contact);
        }
        // Replacing the entry gives a resend a fresh five-minute window and a zero wrong count,
        // and the previous code stops matching.
        pending.put(key(type, contact), new PendingCode(code.value(), timeService.now().plus(VALIDITY), 0));
        return contact;
    }

    /**
     * The account's contact of the kind; with {@code confirmedOnly} (a password restore) only a
     * confirmed one.
     */
    private static String contactOf(IUserLocalAccount account, boolean telephone, boolean confirmedOnly) {
        String contact = account == null ? null : telephone ? account.telephone() : account.email();
        boolean confirmed = contact != null && (telephone ? account.isTelephoneConfirmed() : account.isEmailConfirmed());
        // The confirmedOnly check comes first, and a null contact is never confirmed, so a restore
        // toward a missing contact reports the restore error rather than the missing-contact one.
        if (confirmedOnly && !confirmed) {
            throw new ConfirmationRequestException(IMessageList.Messages.error_cannot_restore_password());
        }
        if (contact == null) {
            throw new ConfirmationRequestException("The user has no " + (telephone ? "telephone" : "e-mail"));
        }
        return contact;
    }

    private void verify(ActivationCode type, String contact, String code) {
        String key = key(type, contact);
        PendingCode sent = pending.get(key);
        // Because the check uses isAfter, a code entered exactly at its expiry still passes. A
        // missing or expired code is dropped and reported as a validation error, not as a wrong
        // code.
        if (sent == null || timeService.now().isAfter(sent.expires())) {
            pending.remove(key);
            throw new ConfirmationValidationException("No valid confirmation code was sent to " + contact);
        }
        if (sent.code().equals(code)) {
            pending.remove(key);
            return;
        }
        // Trace: the first wrong entry stores 1 and reports 2 left, the second stores 2 and
        // reports 1 left, and the third reaches 3 and discards the code with
        // ConfirmationAttemptsException.
        int wrong = sent.wrong() + 1;
        if (wrong >= MAX_ATTEMPTS) {
            pending.remove(key);
            throw new ConfirmationAttemptsException(
                    "Wrong confirmation code entered " + wrong + " times for " + contact);
        }
        pending.put(key, new PendingCode(sent.code(), sent.expires(), wrong));
        throw new ConfirmationCodeException("Wrong confirmation code for " + contact + "; "
                + (MAX_ATTEMPTS - wrong) + " attempt(s) left");
    }

    /**
     * Only the types in confirmed are marked, and one updateUser call saves the activation and
     * both marks together. With an empty set and activate false, the account is unchanged but is
     * still saved.
     */
    private void confirm(UserKey userKey, Set<ActivationCode> confirmed, boolean activate) {
        IUser user = findUser(userKey);
        var account = user.localAccount();
        if (account == null) {
            throw new ConfirmationValidationException("User " + userKey + " has no local account to confirm");
        }
        if (activate) {
            account.activate();
        }
        if (confirmed.contains(ActivationCode.TELEPHONE)) {
            account.confirmTelephone();
        }
        if (confirmed.contains(ActivationCode.EMAIL)) {
            account.confirmEmail();
        }
        userManager.userManager().updateUser(user);
    }

    /**
     * The list of the user owning the contact among the configured lists, else the first
     * configured list that activates by this type and has its gateway.
     */
    private Optional<IUserList> findUserList(ActivationCode type, String contact) {
        // Takes a snapshot of the lists named by registered configurations. The owner search is
        // limited to these lists, and with none registered the fallback has nothing to pick.
        List<UUID> listIds = List.copyOf(customization.knownUserListIds());
        var locator = userManager.userLocator();
        Optional<IUser> owner = type == ActivationCode.TELEPHONE
                ? locator.findByTelephone(contact, listIds)
                : locator.findByEmail(contact, listIds);
        // An owner's list wins without a canActivate check, so whether it can deliver is left to
        // messenger.send in send.
        if (owner.isPresent()) {
            return Optional.of(owner.get().userList());
        }
        // Lists that can no longer be found are skipped by flatMap. Which matching list counts as
        // first follows the snapshot's iteration order, which Set.copyOf leaves unspecified.
        return listIds.stream()
                .map(id -> userManager.userListLocator().findById(id))
                .flatMap(Optional::stream)
                .filter(list -> ContactMessenger.canActivate(list, type == ActivationCode.TELEPHONE))
                .findFirst();
    }

    private IUser findUser(UserKey userKey) {
        if (userKey == null) {
            throw new ConfirmationValidationException("The sign-in process has no user to confirm");
        }
        return userManager.userLocator().findById(userKey.getUserId(), userKey.getUserListId())
                .orElseThrow(() -> new ConfirmationValidationException("User " + userKey + " is not found"));
    }

    /**
     * The key is the type's string form, a colon and the contact, compared exactly, so differently
     * written forms of one contact get separate keys.
     */
    private static String key(ActivationCode type, String contact) {
        return type + ":" + contact;
    }

    /**
     * A sent code, when it expires and how many wrong entries it had.
     */
    private record PendingCode(String code, Instant expires, int wrong) {
    }
}
