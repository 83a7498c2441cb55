/*
 * Decides how a newly started account activation proceeds, using the user list's capabilities and
 * the local account's state. handleStarted picks one of three routes. Direct activation marks the
 * account active, saves it and dispatches an AccountCreatedEvent. The password route starts a
 * confirmation and redirects to the password change page. chooseActivation starts confirmation and
 * activation, then redirects to the SMS or email code screen. Each route applies its events to the
 * session context before returning, and when no usable method exists the handler throws
 * LocalizedMessageException.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.appengine.core.variant.shared.identity.Identity;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest2;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequestBuilder;
import com.e1c.g5rt.server.authmanager.app.api.confirmation.ConfirmationService;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.account.AccountCreatedEvent;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationCode;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ConfirmationCode;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.IMessageList;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserActivation;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;
import com.e1c.g5rt.usermanager.api.UserActivationType;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Event handler for account activation start.
 *
 * @see com.e1c.g5rt.server.authmanager.domain.activation.ActivationStartedEvent
 */
@Component("AuthManager.UserAccountActivationStartedEventHandler")
public final class UserAccountActivationStartedEventHandler implements DomainEventHandler {

    @Autowired
    private ConfirmationService confirmationService;

    @Autowired
    private IUserManagerFacade userManagerFacade;

    @Autowired
    private DomainEventBus redirectResolver;

    public HttpResponseBase handleStarted(
            AuthManagerSessionContext context,
            ActivationStartedEvent startedEvent) {
        var userKey = startedEvent.userKey();
        // Looks up the user by the ids in the event's user key; orElseThrow throws
        // NoSuchElementException when no user matches, before any session state changes.
        var user = userManagerFacade.userLocator().findById(userKey.getUserId(), userKey.getUserListId()).orElseThrow();

        // A gateway counts as configured when the list's priority gateway is non-null, and either
        // one is enough to take the chooseActivation route.
        boolean smtpConfigured = user.userList().capabilities().prioritySmtpGateway() != null;
        boolean smsConfigured = user.userList().capabilities().prioritySmsGateway() != null;

        // True when the local account's password authentication reports that it cannot
        // authenticate; chooseActivation checks this flag before anything else too.
        boolean activatePassword = !user.localAccount().passwordAuthentication().canAuthenticate();

        // Example: with no SMTP or SMS gateway and a usable password, the account activates at
        // once. With no gateways and no usable password, the user goes to /account/password. With
        // any gateway the choice moves to chooseActivation, which still sends a passwordless user
        // to /account/password first.
        if (smtpConfigured || smsConfigured) {
            // если одно из средств доставки подключены, значит, что необходимо пользователя проактивировать
            return chooseActivation(context, user, userKey, activatePassword);
        } else {
            if (!activatePassword) {
                // если у пользователя не нужно сделать смену пароля, то этот пользователь активируется автоматически
                return activateAccount(context, user, userKey);
            } else {
                // если пользователь задан без пароля, то нужно вернуть активацию с пред-активацией пароля
                return redirectToPasswordChange(context, userKey);
            }
        }
    }

    /**
     * Marks the local account active and persists it through the user manager before building the
     * event, so the stored user is already active when the AccountCreatedEvent is dispatched. The
     * OIDC request carries an Identity built from the account login and the literal "local", plus
     * the user's name, list id and id.
     */
    private HttpResponseBase activateAccount(
            AuthManagerSessionContext context,
            IUser user,
            UserKey userKey) {
        user.localAccount().activate();
        userManagerFacade.userManager().updateUser(user);

        String login = user.localAccount().login();

        OidcAuthRequest2 authRequest = OidcAuthRequestBuilder.forIdentity(
                        new Identity(
                                login,
                                "local"
                        )
                ).userName(user.name())
                .userListId(user.userList().id())
                .userId(user.id())
                .build();

        // The created event is applied to the session and then passed to the bus, whose result
        // becomes the response.
        var accountCreatedEvent = new AccountCreatedEvent(userKey, authRequest);
        context.applyEvent(accountCreatedEvent);
        return redirectResolver.dispatch(context, accountCreatedEvent);
    }

    private HttpResponseBase redirectToPasswordChange(
            AuthManagerSessionContext context,
            UserKey userKey) {
        // Starts a confirmation with true as the second argument (chooseActivation passes false)
        // and applies the returned event; the redirect path is fixed and does not depend on that
        // event.
        context.applyEvent(confirmationService.startConfirmation(userKey, true));

        return new RedirectResponse("/account/password");
    }

    private HttpResponseBase chooseActivation(
            AuthManagerSessionContext context,
            IUser user,
            UserKey userKey,
            boolean activatePassword) {

        if (activatePassword) {
            // необходимо сначала активировать пароль
            return redirectToPasswordChange(context, userKey);
        }

        // если списке не настроен способ активации конкретного пользователя, то можно не проактивировать.
        var activations = user.userList().capabilities().activations();
        // An empty activation list activates the account immediately. A list holding only disabled
        // entries is not empty, so it continues below.
        if (activations.isEmpty()) {
            return activateAccount(context, user, userKey);
        }

        // From here on, the confirmation event, and later the activation event, are applied to the
        // session before any of the exceptions below can be thrown, so they remain in the context
        // when no method is found.
        context.applyEvent(confirmationService.startConfirmation(userKey, false));

        var userAccount = user.localAccount();
        boolean telephoneNotFound = (userAccount.telephone() == null);
        boolean emailNotFound = (userAccount.email() == null);

        // With neither contact there is nowhere to send a code, so this throws before
        // startActivation is applied.
        if (telephoneNotFound && emailNotFound) {
            throw new LocalizedMessageException(IMessageList.Messages::activation_telephone_or_email_method_not_found);
        }

        context.applyEvent(confirmationService.startActivation());

        // если есть настроенный номер телефона для пользоваться,
        // telephone not found - false, значит, что поле не пустое.
        // и настроен гейт
        // и активация по этому полю
        boolean smsConfigured = user.userList().capabilities().prioritySmsGateway() != null;
        // Phone-only case: phone present and unconfirmed, email missing. Only an enabled SMS entry
        // together with an SMS gateway leads to the SMS screen; otherwise the branch throws
        // without looking at email.
        if (!telephoneNotFound && !userAccount.isTelephoneConfirmed() && emailNotFound) {
            var smsActivation = findEnabledActivation(activations, UserActivationType.SMS);

            if (smsConfigured && smsActivation.isPresent()) {
                // redirect to sms screen
                return redirectToSmsActivation(context);
            }
            throw new LocalizedMessageException(IMessageList.Messages::activation_method_not_found_no_gate);
        }

        // если есть настроенный адрес эл. почты для пользоваться,
        // email not found - false, значит, что поле не пустое.
        // и настроен гейт
        // и активация по этому полю
        boolean smtpConfigured = user.userList().capabilities().prioritySmtpGateway() != null;
        // Email-only case, the mirror of the phone branch: it needs an SMTP gateway and an enabled
        // EMAIL entry.
        if (!emailNotFound && !userAccount.isEmailConfirmed() && telephoneNotFound) {
            var emailActivation = findEnabledActivation(activations, UserActivationType.EMAIL);

            if (smtpConfigured && emailActivation.isPresent()) {
                // redirect to email screen
                return redirectToEmailActivation(context);
            }
            throw new LocalizedMessageException(IMessageList.Messages::activation_method_not_found_no_gate);
        }

        // Same unfiltered list as activations; disabled entries are skipped below. When both
        // contacts exist, list order decides. The first enabled type with a configured gateway and
        // a present, unconfirmed contact wins.
        var enabledActivations = user.userList().capabilities().activations();

        // Example: phone and email both present and unconfirmed, list [EMAIL enabled, SMS
        // enabled], both gateways set: the loop returns /activate/email on its first entry. With
        // list [SMS disabled, EMAIL enabled] and no SMTP gateway, no case returns and the loop
        // ends.
        for (IUserActivation activation : enabledActivations) {
            if (!activation.isEnabled()) {
                continue;
            }

            switch (activation.activationType()) {
                case SMS:
                    if (smsConfigured && !telephoneNotFound && !userAccount.isTelephoneConfirmed()) {
                        // redirect to sms screen
                        return redirectToSmsActivation(context);
                    }
                    break;
                case EMAIL:
                    if (smtpConfigured && !emailNotFound && !userAccount.isEmailConfirmed()) {
                        // redirect to email screen
                        return redirectToEmailActivation(context);
                    }
                    break;
                // An activation type other than SMS or EMAIL aborts the handler, even if a later
                // entry would have matched.
                default:
                    throw new IllegalArgumentException("Unsupported activation type: "
                            + activation.activationType());
            }
        }

        // может случиться так, что не удалось найти способ активации.
        if (telephoneNotFound) {
            // Reached when no entry matched. A missing phone selects the telephone message here;
            // every other case, including a user with both contacts, falls through to the email
            // message below.
            throw new LocalizedMessageException(IMessageList.Messages::activation_telephone_method_not_found);
        }
        throw new LocalizedMessageException(IMessageList.Messages::activation_email_method_not_found);
    }

    /**
     * Generates a code, has the confirmation service wrap it in an email activation request,
     * applies that event to the session and redirects to the email entry screen.
     * redirectToSmsActivation follows the same steps with the telephone channel and the SMS
     * screen.
     */
    private HttpResponseBase redirectToEmailActivation(
            AuthManagerSessionContext context) {
        var activationCode = ConfirmationCode.generate(4);
        context.applyEvent(confirmationService.requestActivation(ActivationCode.EMAIL, activationCode));

        // redirect to email screen
        return new RedirectResponse("/activate/email");
    }

    private HttpResponseBase redirectToSmsActivation(
            AuthManagerSessionContext context) {
        var confirmationCode = ConfirmationCode.generate(4);
        context.applyEvent(confirmationService.requestActivation(ActivationCode.TELEPHONE, confirmationCode));

        // redirect to sms screen
        return new RedirectResponse("/activate/sms");
    }

    /**
     * Returns the first entry in list order that is both enabled and of the given type, or empty
     * when none qualifies.
     */
    private Optional<IUserActivation> findEnabledActivation(
            List<IUserActivation> activations, UserActivationType type) {
        return activations.stream()
                .filter(IUserActivation::isEnabled)
                .filter(activation -> activation.activationType() == type)
                .findFirst();
    }

    @Override
    public HttpResponseBase handle(
            AuthManagerSessionContext context,
            AuthEvent event) {
        // Cast fails with ClassCastException for other event types.
        return handleStarted(context, (ActivationStartedEvent) event);
    }

    /**
     * Unchecked exception that carries a localized message supplier. Its constructor is private,
     * so only the enclosing handler can create it.
     */
    public static final class LocalizedMessageException extends RuntimeException {
        private final transient ILocalizedStringSupplier messageSupplier;

        private LocalizedMessageException(final ILocalizedStringSupplier messageSupplier) {
            // The supplier is read once for the base message, so a null supplier throws
            // NullPointerException here and never reaches the field.
            super(messageSupplier.get());
            this.messageSupplier = messageSupplier;
        }

        @Override
        public String getLocalizedMessage() {
            // Reads the supplier again on each call. The field is transient, so after
            // deserialization it is null and the message captured at construction is returned
            // instead.
            return this.messageSupplier == null ?
                    super.getLocalizedMessage() :
                    messageSupplier.get();
        }
    }
}
