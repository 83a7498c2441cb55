/*
 * Routes authentication domain events to the Spring bean that turns each one into an HTTP
 * response. The constructor builds a fixed, immutable table that maps each event class to one
 * handler class. dispatch looks up the event's exact runtime class, fetches the handler bean of
 * that type from the application context and returns whatever its handle method produces, passing
 * the caller's session context through unchanged. A new event type needs an entry in this table
 * and a bean for its handler; otherwise dispatch rejects the event.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal;

import com.e1c.g5rt.server.authmanager.domain.account.AccountCreatedEvent;
import com.e1c.g5rt.server.authmanager.domain.account.DeviceRegisteredForAccountEvent;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationAfterLoginStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationConfirmedEvent;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.auth.AuthStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.auth.AuthRequest;
import com.e1c.g5rt.server.authmanager.domain.auth.PasswordFailedEvent;
import com.e1c.g5rt.server.authmanager.domain.auth.UserAuthenticatedEvent;
import com.e1c.g5rt.server.authmanager.domain.auth.UserLoggedOutEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthVerificationFailedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthVerificationStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthVerifiedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthenticationFailedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthenticationStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceLoginStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DevicePinAuthConfirmationRequestedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DevicePinAuthVerifyStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DevicePinConfirmationAttemptsExceededEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DevicePinConfirmationRequiredEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DevicePinCreatedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DevicePinCreationCompletedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DevicePinVerificationFailedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DevicePinVerifiedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceRegistrationRequest;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceRegistrationStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceSkipPinConfirmationEvent;
import com.e1c.g5rt.server.authmanager.domain.device.PinCodeResetEvent;
import com.e1c.g5rt.server.authmanager.domain.device.PinRegistrationConfirmRequestedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.PinRegistrationStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.PinRegistrationVerifyStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.PinVerifyCompletedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.RegisterKeysRequestedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.RegistrationRequestedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.RegistrationSkippedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.login.IdentityFoundByLoginEvent;
import com.e1c.g5rt.server.authmanager.domain.login.IdentityNotFoundByLoginEvent;
import com.e1c.g5rt.server.authmanager.domain.login.LoginAcceptedEvent;
import com.e1c.g5rt.server.authmanager.domain.login.LoginRequiredEvent;
import com.e1c.g5rt.server.authmanager.domain.login.PasswordVerifiedEvent;
import com.e1c.g5rt.server.authmanager.domain.negotiate.NegotiateChallengeRequestedEvent;
import com.e1c.g5rt.server.authmanager.domain.negotiate.NegotiateEvent;
import com.e1c.g5rt.server.authmanager.domain.negotiate.NegotiateRequestAcceptedEvent;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorCompletedEvent;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorPrompt;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DeviceAuthenticationStartedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DeviceRegistrationStartedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DeviceSkipPinConfirmationOnRegisterEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.IdentityFoundByLoginEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.IdentityNotFoundByLoginEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.LoginAcceptedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.NegotiateChallengeRequestedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.NegotiateRequestAcceptedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.NegotiateSuccessEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.OidcAuthenticationStartedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.PasswordVerificationFailedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.PasswordVerifiedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.PinCodeResetRequestedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.SecondFactorCompletedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.SecondFactorStartedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.SuccessAuthContinueEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.UserAccountActivatedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.UserAccountActivationAfterLoginStartedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.UserAccountActivationConfirmedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.UserAccountActivationStartedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.UserAuthenticatedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.UserLoggedOutEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.UserLoginRequiredEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DeviceRegisteredForUserAccountEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DeviceRegistrationRequestedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DeviceRegistrationSkipEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DeviceRegisterKeysRequestedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DeviceAuthVerificationStartedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DeviceAuthVerificationFailedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DeviceAuthVerifiedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DeviceLoginRequiredEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DeviceLoginStartedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DeviceAuthenticationFailedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DevicePinAuthConfirmationRequestedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DevicePinAuthVerifyStartedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DevicePinConfirmationAttemptsExceededEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DevicePinConfirmationRequiredEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DevicePinCreationCompletedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DevicePinRegisteredEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DevicePinRegistrationConfirmEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DevicePinRegistrationStartedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DevicePinRegistrationVerifyStartedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DevicePinVerifiedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DevicePinVerifyCompletedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.DevicePinVerifyFailedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.AccountRegisteredOnDeviceEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.google.common.collect.ImmutableMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/*
 * Шина обработки сообщений о доменных событиях.
 * Выбирает обработчик по типу события и передает ему событие вместе с сессией.
 */
@Component("AuthManager.EventBus")
public final class DomainEventBus {

    /**
     * Keys are matched by exact class equality in dispatch, so an entry for a supertype does not
     * cover its subclasses. Values are handler classes, not instances, and are turned into beans
     * on every dispatch.
     */
    private final ImmutableMap<Class<? extends AuthEvent>, Class<? extends DomainEventHandler>> handlerByEventType;
    /**
     * Used only to fetch handler beans by class at dispatch time, so the table can name handlers
     * without each one being injected here.
     */
    private final ApplicationContext applicationContext;

    @Autowired
    public DomainEventBus(final ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        // Guava's builder rejects duplicate keys when build() is called, so registering the same
        // event class twice makes construction of this bean fail with IllegalArgumentException; a
        // second entry never silently overrides the first.
        ImmutableMap.Builder<Class<? extends AuthEvent>, Class<? extends DomainEventHandler>> builder = ImmutableMap.builder();

        // Account activation, login, OIDC, logout and negotiate events. Handler names need not
        // echo event names: AccountCreatedEvent goes to UserAccountActivatedEventHandler and
        // AuthStartedEvent to OidcAuthenticationStartedEventHandler. Routing follows this table
        // only, never a naming pattern.
        builder.put(AccountCreatedEvent.class, UserAccountActivatedEventHandler.class);
        builder.put(ActivationConfirmedEvent.class, UserAccountActivationConfirmedEventHandler.class);
        builder.put(LoginRequiredEvent.class, UserLoginRequiredEventHandler.class);
        builder.put(LoginAcceptedEvent.class, LoginAcceptedEventHandler.class);
        builder.put(ActivationStartedEvent.class, UserAccountActivationStartedEventHandler.class);
        builder.put(UserAuthenticatedEvent.class, UserAuthenticatedEventHandler.class);
        builder.put(AuthStartedEvent.class, OidcAuthenticationStartedEventHandler.class);
        builder.put(UserLoggedOutEvent.class, UserLoggedOutEventHandler.class);
        builder.put(NegotiateRequestAcceptedEvent.class, NegotiateRequestAcceptedEventHandler.class);
        builder.put(NegotiateChallengeRequestedEvent.class, NegotiateChallengeRequestedEventHandler.class);
        // Because lookup uses the exact runtime class, this entry applies only to events whose
        // class is NegotiateEvent itself, whatever the two negotiate event classes above inherit.
        builder.put(NegotiateEvent.class, NegotiateSuccessEventHandler.class);

        // Device authentication and registration flow. Some keys here and below are request or
        // prompt types (DeviceRegistrationRequest, AuthRequest, SecondFactorPrompt); the map's key
        // type requires them to be AuthEvent subtypes, so they are dispatched like any other
        // event.
        builder.put(DeviceAuthenticationStartedEvent.class, DeviceAuthenticationStartedEventHandler.class);
        builder.put(RegistrationRequestedEvent.class, DeviceRegistrationRequestedEventHandler.class);
        builder.put(DeviceRegistrationStartedEvent.class, DeviceRegistrationStartedEventHandler.class);
        builder.put(DeviceRegistrationRequest.class, AccountRegisteredOnDeviceEventHandler.class);
        builder.put(DeviceRegisteredForAccountEvent.class, DeviceRegisteredForUserAccountEventHandler.class);
        builder.put(DeviceAuthVerificationStartedEvent.class, DeviceAuthVerificationStartedEventHandler.class);
        builder.put(DeviceAuthVerificationFailedEvent.class, DeviceAuthVerificationFailedEventHandler.class);
        builder.put(DeviceAuthVerifiedEvent.class, DeviceAuthVerifiedEventHandler.class);
        // An AuthRequest is routed to the device login-required handler; an OIDC start arrives as
        // AuthStartedEvent and takes the entry above instead.
        builder.put(AuthRequest.class, DeviceLoginRequiredEventHandler.class);

        // PIN creation and verification steps. DevicePinCreatedEvent maps to
        // DevicePinRegisteredEventHandler, while DevicePinCreationCompletedEvent has its own
        // handler.
        builder.put(PinRegistrationStartedEvent.class, DevicePinRegistrationStartedEventHandler.class);
        builder.put(DevicePinCreationCompletedEvent.class, DevicePinCreationCompletedEventHandler.class);
        builder.put(DevicePinCreatedEvent.class, DevicePinRegisteredEventHandler.class);
        builder.put(PinRegistrationVerifyStartedEvent.class, DevicePinRegistrationVerifyStartedEventHandler.class);
        builder.put(DevicePinAuthVerifyStartedEvent.class, DevicePinAuthVerifyStartedEventHandler.class);
        builder.put(DevicePinVerifiedEvent.class, DevicePinVerifiedEventHandler.class);
        builder.put(PinVerifyCompletedEvent.class, DevicePinVerifyCompletedEventHandler.class);

        // Key registration and skipping registration each have their own handler.
        builder.put(RegisterKeysRequestedEvent.class, DeviceRegisterKeysRequestedEventHandler.class);
        builder.put(RegistrationSkippedEvent.class, DeviceRegistrationSkipEventHandler.class);

        // PIN confirmation and failure paths: confirmation required, failed PIN verification,
        // failed device authentication, a confirmation requested during auth, the confirmation
        // step of PIN registration, device login start and skipping PIN confirmation on register.
        builder.put(DevicePinConfirmationRequiredEvent.class, DevicePinConfirmationRequiredEventHandler.class);
        builder.put(DevicePinVerificationFailedEvent.class, DevicePinVerifyFailedEventHandler.class);
        builder.put(DeviceAuthenticationFailedEvent.class, DeviceAuthenticationFailedEventHandler.class);
        builder.put(DevicePinAuthConfirmationRequestedEvent.class, DevicePinAuthConfirmationRequestedEventHandler.class);
        builder
            .put(PinRegistrationConfirmRequestedEvent.class, DevicePinRegistrationConfirmEventHandler.class);
        builder.put(DeviceLoginStartedEvent.class, DeviceLoginStartedEventHandler.class);
        builder.put(DeviceSkipPinConfirmationEvent.class, DeviceSkipPinConfirmationOnRegisterEventHandler.class);

        // Each event in this group maps to a handler whose name differs from it, for example
        // PinCodeResetEvent to PinCodeResetRequestedEventHandler.
        builder.put(PinCodeResetEvent.class, PinCodeResetRequestedEventHandler.class);
        // DeviceAuthEvent is routed to SuccessAuthContinueEventHandler; as with every key, only
        // events whose runtime class is exactly DeviceAuthEvent match this entry.
        builder.put(DeviceAuthEvent.class, SuccessAuthContinueEventHandler.class);
        // Login lookups get separate handlers for the found and not-found outcomes.
        builder.put(IdentityFoundByLoginEvent.class, IdentityFoundByLoginEventHandler.class);
        builder.put(IdentityNotFoundByLoginEvent.class, IdentityNotFoundByLoginEventHandler.class);
        builder.put(ActivationAfterLoginStartedEvent.class, UserAccountActivationAfterLoginStartedEventHandler.class);
        builder
            .put(DevicePinConfirmationAttemptsExceededEvent.class,
                DevicePinConfirmationAttemptsExceededEventHandler.class);

        // Password check outcomes; PasswordFailedEvent goes to
        // PasswordVerificationFailedEventHandler.
        builder.put(PasswordVerifiedEvent.class, PasswordVerifiedEventHandler.class);
        builder.put(PasswordFailedEvent.class, PasswordVerificationFailedEventHandler.class);

        // 2FA
        builder.put(SecondFactorPrompt.class, SecondFactorStartedEventHandler.class);
        builder.put(SecondFactorCompletedEvent.class, SecondFactorCompletedEventHandler.class);

        // Built once per bus instance and never changed afterwards; the final field holds an
        // immutable map, so concurrent dispatch calls read it without locking.
        handlerByEventType = builder.build();
    }

    /**
     * The type parameter only constrains the argument: the handler is fetched and called as
     * DomainEventHandler<AuthEvent>, and its response is returned as it is.
     */
    public <T extends AuthEvent> HttpResponseBase dispatch(final AuthManagerSessionContext authManagerSessionContext, final T domainEvent) {
        // Both arguments are checked before the lookup, so a null session or a null event fails
        // here and never reaches a handler.
        G5Preconditions.checkArgumentNotNull(authManagerSessionContext);
        G5Preconditions.checkArgumentNotNull(domainEvent);
        // Exact runtime class lookup: a subclass of a registered event that has no entry of its
        // own gets null here.
        Class handler = handlerByEventType.get(domainEvent.getClass());
        // Unknown types fail fast with the class's canonical name; for an anonymous or local class
        // getCanonicalName returns null, so the message ends in "null".
        if (handler == null) {
            throw new IllegalArgumentException("Unknown domain event type: " + domainEvent.getClass().getCanonicalName());
        }

        // Resolved by type on each call; Spring throws when no bean, or more than one bean, of
        // that class exists. The cast is unchecked, so the table must pair each event class with a
        // handler that accepts it.
        DomainEventHandler<AuthEvent> handlerBean = (DomainEventHandler<AuthEvent>) applicationContext
            .getBean(handler);

        return handlerBean.handle(authManagerSessionContext, domainEvent);
    }
}
