/*
 * Tracks one browser session's sign-in and decides each next step. Commands such as authorize,
 * startLogin, verifyPassword or the device methods read the current fields, check preconditions
 * and return an AuthEvent without changing anything. apply then copies the session and updates the
 * copy for that event, running any work the event carries. A caller must apply each returned event
 * before the next command, since commands depend on fields that only apply sets. Codes are issued
 * through issue, mostly after checkProven: no owed step left, and proof of identity for a user
 * named by typed login or device.
 */
package com.e1c.g5rt.server.authmanager.domain.session;

import com.e1c.g5rt.appengine.core.variant.shared.identity.Identity;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest2;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequestBuilder;
import com.e1c.g5rt.server.auth.oidc.OidcResponse;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.account.AccountCreatedEvent;
import com.e1c.g5rt.server.authmanager.domain.account.AuthenticatedAccount;
import com.e1c.g5rt.server.authmanager.domain.account.UserAccount;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationAfterLoginStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationCode;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationCompletionEvent;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.auth.AuthMethod;
import com.e1c.g5rt.server.authmanager.domain.auth.AuthRecord;
import com.e1c.g5rt.server.authmanager.domain.auth.AuthRequest;
import com.e1c.g5rt.server.authmanager.domain.auth.AuthStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.auth.AuthenticationMethod;
import com.e1c.g5rt.server.authmanager.domain.auth.InvalidAuthRequestException;
import com.e1c.g5rt.server.authmanager.domain.auth.PasswordFailedEvent;
import com.e1c.g5rt.server.authmanager.domain.auth.TokenVerifier;
import com.e1c.g5rt.server.authmanager.domain.auth.UserAuthenticatedEvent;
import com.e1c.g5rt.server.authmanager.domain.auth.UserLoggedOutEvent;
import com.e1c.g5rt.server.authmanager.domain.configuration.AuthConfiguration;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ConfirmationCodeEnteredEvent;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ConfirmationCodeRequestedEvent;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ConfirmationRequestException;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ConfirmationStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ContactsConfirmedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthType;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthVerificationFailedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthVerificationStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthVerifiedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthenticationFailedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceChallenge;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceLoginStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DevicePinAuthConfirmationRequestedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DevicePinAuthVerifyStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DevicePinConfirmationRequiredEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DevicePinCreatedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DevicePinCreationCompletedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DevicePinVerificationFailedEvent;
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
import com.e1c.g5rt.server.authmanager.domain.login.EmailAddress;
import com.e1c.g5rt.server.authmanager.domain.login.IdentityFoundByLoginEvent;
import com.e1c.g5rt.server.authmanager.domain.login.IdentityNotFoundByLoginEvent;
import com.e1c.g5rt.server.authmanager.domain.login.LoginAcceptedEvent;
import com.e1c.g5rt.server.authmanager.domain.login.LoginAttempt;
import com.e1c.g5rt.server.authmanager.domain.login.LoginEventFactory;
import com.e1c.g5rt.server.authmanager.domain.login.LoginHandler;
import com.e1c.g5rt.server.authmanager.domain.login.LoginName;
import com.e1c.g5rt.server.authmanager.domain.login.LoginPolicy;
import com.e1c.g5rt.server.authmanager.domain.login.LoginRequiredEvent;
import com.e1c.g5rt.server.authmanager.domain.login.PasswordVerifiedEvent;
import com.e1c.g5rt.server.authmanager.domain.login.PhoneNumber;
import com.e1c.g5rt.server.authmanager.domain.negotiate.NegotiateChallengeRequestedEvent;
import com.e1c.g5rt.server.authmanager.domain.negotiate.NegotiateEvent;
import com.e1c.g5rt.server.authmanager.domain.negotiate.NegotiateRequest;
import com.e1c.g5rt.server.authmanager.domain.negotiate.NegotiateRequestAcceptedEvent;
import com.e1c.g5rt.server.authmanager.domain.negotiate.NegotiateSucceededEvent;
import com.e1c.g5rt.server.authmanager.domain.registration.PasswordChangeEvent;
import com.e1c.g5rt.server.authmanager.domain.registration.RegistrationException;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorCompletedEvent;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorPrompt;
import com.e1c.g5rt.server.authmanager.negotiate.NegotiateService;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The sign-in state of one browser session, kept in its WebSession. It is an immutable value:
 * each command checks the state and returns the event that tells what happens next, and
 * {@link #apply(AuthEvent)} returns the session after an event. Work an event carries (sending
 * or checking a code, storing a password) runs in {@code apply} with the session's data.
 */
public final class AuthSession implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    /**
     * How many tries the user has to repeat a new device PIN. PinRegistrationConfirmRequestedEvent
     * sets it, and each mismatch reports one fewer. After mismatches 3 to 2, 2 to 1 and 1 to 0,
     * the pending PIN is dropped and must be chosen again.
     */
    private static final int PIN_ATTEMPTS = 3;
    /**
     * Issuer of the Identity that claims builds when the session itself names a user from a user
     * key and login.
     */
    private static final String LOCAL_ISSUER = "local";
    /**
     * Recorded as how the user signed in when pinVerifyCompleted issues a code after a device
     * sign-in.
     */
    private static final AuthMethod DEVICE_METHOD = new AuthMethod("DEVICE", "");

    /**
     * Where a device flow stands.
     */
    private enum DeviceStage {
        /** A known device signs its user in. */
        LOGIN,
        /** A signed-in user registers the device (or chooses its PIN). */
        REGISTRATION,
        /** A signed-in user confirms the account's PIN to register the device. */
        PIN_CONFIRMATION
    }

    /**
     * A step the sign-in asked for and still waits for; no code is issued before it is done.
     */
    private enum Owed {
        /** The second factor, when the account or client asks for one. */
        SECOND_FACTOR,
        /** The password change the account may require. */
        PASSWORD_CHANGE,
        /** The account's activation. */
        ACTIVATION
    }

    /**
     * Set only by SessionStartedEvent and kept across logout; configuration() throws while it is
     * null, so user list queries need a started session.
     */
    private AuthConfiguration configuration;
    private String authError;
    /**
     * The AuthenticationMethod of the current OIDC request, taken from AuthStartedEvent. issue
     * asks it for the AuthRecord whose id becomes the code, and throws while it is null.
     */
    private AuthenticationMethod authorizer;
    private OidcAuthRequest2 request;
    private DeviceChallenge device;
    /**
     * Set by both login lookup events, found or not; verifyPassword refuses to run until it is set
     * and passes it to the handler.
     */
    private LoginEventFactory loginEvent;
    /** The user the typed login names; such a user must prove the identity. */
    private UserKey identifiedUser;
    /** The user the flow is about. */
    private UserKey userKey;
    private LoginName login;
    private PhoneNumber telephone;
    private EmailAddress email;
    /** The last user who proved the identity (password, device, confirmed contacts). */
    private UserKey provenUser;
    private UserKey activatedUser;
    private boolean registerDevice;
    /**
     * Wrong passwords since the last success or lock; it is reset to 0 once a lock starts, so
     * counting restarts after the lock ends.
     */
    private int failedAttempts;
    /**
     * While it lies in the future, verifyPassword answers with a failure without asking the
     * handler. It survives a new OIDC request because restart does not clear it.
     */
    private Instant lockedUntil;
    private AuthMethod authentication;
    private boolean authenticated;
    /**
     * Non-null only after UserAuthenticatedEvent; together with authenticated it makes the session
     * complete.
     */
    private String redirectTarget;
    /**
     * The user whose contacts are being confirmed. When it is null, contactOwner falls back to
     * userKey and codes go out as for a user who has not proved the identity.
     */
    private UserKey confirmationUser;
    /**
     * At most one step is owed at a time, and while one is set checkProven refuses to issue a
     * code. apply moves it from SECOND_FACTOR to PASSWORD_CHANGE and then to null as the second
     * factor and the password change are handled.
     */
    private Owed owed;
    /** The contact each code went to, by kind. */
    private Map<ActivationCode, String> codesSent = Map.of();
    private Set<ActivationCode> contactsConfirmed = Set.of();
    /**
     * Null when no device flow runs; requireStage and requireRegistration gate the device commands
     * on it.
     */
    private DeviceStage deviceStage;
    private String deviceLogin;
    private List<UUID> deviceUserListIds;
    /**
     * A new PIN the user typed once and must type again. It is cleared when the tries run out, on
     * completion and when the device flow ends.
     */
    private String pendingPin;
    private int pinAttemptsLeft;
    /** A device signed its challenge with its PIN key; its user still gives the PIN. */
    private boolean pinOwed;

    /**
     * Every field starts at its default, and the code and contact collections start as empty
     * unmodifiable ones.
     */
    private AuthSession() {
    }

    /**
     * A session that has not started.
     */
    public static AuthSession create() {
        // The session has no configuration yet, so user list queries throw IllegalStateException
        // until a SessionStartedEvent is applied.
        return new AuthSession();
    }

    // ---- queries

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * True once the client's redirect with a code is known.
     */
    public boolean isCompleted() {
        return authenticated && redirectTarget != null;
    }

    /**
     * Same test as isCompleted.
     */
    public boolean isFinished() {
        return isCompleted();
    }

    /**
     * True when no login may start: the sign-in is complete, and the browser belongs at
     * {@link #redirectUri()}.
     */
    public boolean isUnauthorized() {
        // Same test as isCompleted: once the code is known, no new login starts in this session.
        return isCompleted();
    }

    /**
     * The session's OIDC request, naming the user once known; null before any request.
     */
    public OidcAuthRequest2 getAuthRequest() {
        return request;
    }

    /**
     * The client's redirect with the issued code.
     */
    public String getRedirectTarget() {
        return redirectTarget;
    }

    /**
     * The client's redirect: with the code once complete, else the request's redirect_uri.
     */
    public String redirectUri() {
        if (isCompleted()) {
            return redirectTarget;
        }
        // Before completion the redirect is the client's own redirect_uri. It is null when no
        // request is held, or when the held one has no client request inside it.
        return request == null || request.request() == null ? null : request.request().redirectUri();
    }

    public List<UUID> getAllowedUserListIds() {
        // Throws IllegalStateException before the session was started.
        return configuration().userListIds();
    }

    /**
     * The default user list of the client application.
     */
    public UUID getUserListId() {
        return configuration().defaultUserListId();
    }

    /**
     * Both values come from the configuration, so this also needs a started session.
     */
    public AuthIdentity getAuthIdentity() {
        return new AuthIdentity(getUserListId(), getAllowedUserListIds());
    }

    /**
     * The login typed last, or null.
     */
    public LoginEventFactory getLoginEvent() {
        return loginEvent;
    }

    /**
     * The error to show on the login form, or null.
     */
    public String authError() {
        return authError;
    }

    public LoginPolicy loginPolicy() {
        // The default limits carrying this session's lock time, so lockoutDuration reports what is
        // left of the current lock.
        return LoginPolicy.DEFAULT.withLockedUntil(lockedUntil);
    }

    // ---- session and OIDC request

    public AuthEvent startSession(SessionRequest sessionRequest) {
        // Applying the returned event replaces the whole session, keeping only this configuration
        // and the first auth_error value of the OIDC parameters.
        return new SessionStartedEvent(sessionRequest.configuration(),
                sessionRequest.oidcParams().getFirst("auth_error"));
    }

    /**
     * A user already signed in gets a code at once unless the request forces a login; otherwise
     * the sign-in starts.
     */
    public AuthEvent authorize(AuthenticationMethod method, OidcAuthRequest oidcRequest) {
        // The incoming request is bound to the client's default user list before either path uses
        // it.
        OidcAuthRequest2 base = OidcAuthRequest2.of(oidcRequest, getUserListId());
        // Skipping the login needs all three: a signed-in session, no forced login, and a held
        // request that names a user. The code then goes to that user with the method recorded for
        // this session.
        if (authenticated && !oidcRequest.isForceLogin() && request != null && request.userId() != null) {
            return issue(method, base.withUser(request), authentication());
        }
        // Only a device request carries a DeviceChallenge. apply stores it, and its presence later
        // chooses the device login form.
        DeviceChallenge challenge = oidcRequest.isDeviceRequest() ? DeviceChallenge.of(oidcRequest) : null;
        return new AuthStartedEvent(method, base, challenge);
    }

    public AuthEvent startOidcAuthentication(List<UUID> userListIds) {
        // The device form is chosen whenever the held request came with a device challenge; the
        // login hint comes from the client's request.
        return new LoginRequiredEvent(device != null, requireRequest().request().loginHint(), device, userListIds,
                authError);
    }

    /**
     * Back to the login form after a failed CAS sign-in.
     */
    public AuthEvent toInternalLogin() {
        // Shows the form with the CAS error key.
        return internalLogin("cas_authentication_failed");
    }

    /**
     * Back to the login form after a failed ESIA sign-in.
     */
    public AuthEvent skipEsia() {
        // Shows the form with the ESIA error key.
        return internalLogin("esia_authentication_failed");
    }

    private AuthEvent internalLogin(String error) {
        // A fallback form is never a device login and searches every allowed user list; the given
        // error key is shown on it.
        return new LoginRequiredEvent(false, requireRequest().request().loginHint(), null, getAllowedUserListIds(),
                error);
    }

    public AuthEvent logout(TokenVerifier verifier, OidcResponse response, String redirectUri) {
        // The client's token must be verified before logout. Applying the event then resets the
        // session, keeping only its configuration.
        if (!verifier.verify(response)) {
            throw new InvalidAuthRequestException("The id_token_hint was not issued by this server");
        }
        return new UserLoggedOutEvent(redirectUri, loginEvent == null ? null : loginEvent.toString(), false);
    }

    // ---- login and password

    public AuthEvent startLogin(LoginHandler handler, LoginEventFactory typed) {
        // requireRequest runs first, so a session with no request fails with IllegalStateException
        // before the completeness check.
        OidcAuthRequest2 current = requireRequest();
        if (isCompleted()) {
            throw new IllegalStateException("The sign-in is already complete");
        }
        // The account is looked up across every allowed user list, not only the default one.
        UserAccount account = handler.resolveAccount(typed, getAllowedUserListIds());
        if (account == null) {
            return new IdentityNotFoundByLoginEvent(typed);
        }
        // The found user is named with claims built from the account's login. Applying this event
        // marks the user as identified, so a code then needs proof by password, device or
        // confirmed contacts.
        return new IdentityFoundByLoginEvent(current.withUser(claims(account.userKey(), account.login())), device,
                typed, account);
    }

    public AuthEvent loginWithHint(LoginHandler handler, LoginEventFactory typed) {
        // A login hint takes the same path as a typed login.
        return startLogin(handler, typed);
    }

    /**
     * Checks the password of the typed login. A locked session checks nothing; failures lock it
     * after {@link LoginPolicy#maxFailedAttempts()} tries, or when the user's account is locked.
     */
    public AuthEvent verifyPassword(LoginHandler handler, ITimeService timeService, String password,
            boolean registerDeviceAsked) {
        if (loginEvent == null) {
            throw new InvalidAuthRequestException("A login must be given before the password");
        }
        Instant now = timeService.now();
        // A lock holds strictly before lockedUntil; at or after it the password is checked again.
        // A locked try returns the stored count unchanged, so it adds no failure.
        if (lockedUntil != null && now.isBefore(lockedUntil)) {
            return new PasswordFailedEvent(null, lockedUntil, failedAttempts);
        }
        // Success needs both a successful attempt and a user key; a successful attempt without a
        // key is counted as a failure.
        LoginAttempt attempt = handler.authenticate(loginEvent, password, getAllowedUserListIds());
        if (attempt.isSuccessful() && attempt.userKey() != null) {
            UserKey user = attempt.userKey();
            // resetSession is true only when another user had already proved the identity in this
            // session.
            return new PasswordVerifiedEvent(user, provenUser != null && !provenUser.equals(user), registerDeviceAsked);
        }
        LoginPolicy policy = LoginPolicy.DEFAULT;
        int failures = failedAttempts + 1;
        // A lock the handler reports wins; otherwise the policy locks once failures reach
        // maxFailedAttempts. With the default of 5, failedAttempts 3 gives failures 4, no lock and
        // a count of 4. The next failure gives 5, a five-minute lock and a count of 0.
        Instant until = attempt.lockDuration() != null ? now.plus(attempt.lockDuration())
                : failures >= policy.maxFailedAttempts() ? now.plus(policy.lockout()) : null;
        return new PasswordFailedEvent(attempt, until, until == null ? failures : 0);
    }

    // ---- factors and the end of the sign-in

    public AuthEvent secondFactorRequested(OidcAuthRequest2 userRequest, DeviceChallenge deviceChallenge) {
        // The session's request takes on the user the given request names; applying the prompt
        // then makes that user the session's user.
        return new SecondFactorPrompt(merge(userRequest));
    }

    /**
     * Ends a sign-in by an external account service: a code for the user the request names.
     */
    public AuthEvent completeAuthentication(OidcAuthRequest2 userRequest) {
        // The code uses the authorizer of the current OIDC request and the method recorded for the
        // session, or the default one.
        return issue(authorizer, merge(userRequest), authentication());
    }

    /**
     * Ends a local sign-in: activation first for an inactive account, device registration when
     * asked for a device request, else a code.
     */
    public AuthEvent finishAuthentication(boolean needsActivation, boolean rememberMe) {
        // Throws IllegalStateException when no user is known yet.
        UserKey user = requireUser();
        // Order matters: an inactive account is activated before any device registration or code.
        if (needsActivation) {
            return new ActivationAfterLoginStartedEvent(user);
        }
        if (registerDevice && device != null) {
            // Registration needs both the user's wish and a device request. The device is
            // registered for the login held by the session, within the user's own list.
            return new RegistrationRequestedEvent(device, registrantLogin(), List.of(user.getUserListId()));
        }
        return issue(authorizer, userRequest(user), authentication());
    }

    public AuthEvent continueAuthentication(AuthenticationMethod method) {
        // Shares issueForUser: a code for the session's user once no step is owed and proof is
        // given where required.
        return issueForUser(method);
    }

    public AuthEvent activateAccount(AuthenticationMethod method) {
        return issueForUser(method);
    }

    public AuthEvent selectAuthMethod(AuthenticationMethod method) {
        // Same path as continueAuthentication.
        return issueForUser(method);
    }

    public AuthEvent oidcRequested(OidcAuthRequest2 userRequest) {
        OidcAuthRequest2 merged = merge(userRequest);
        // The user named after merging must pass checkProven before a code is issued.
        checkProven(keyOf(merged));
        return issue(authorizer, merged, authentication());
    }

    /**
     * Sends a signed-in browser to the given address.
     */
    public AuthEvent redirectRequested(String uri) {
        if (!authenticated) {
            throw new InvalidAuthRequestException("The user is not signed in");
        }
        // The event carries no AuthRecord, so applying it keeps the held request and sets the
        // redirect target to this address.
        return new UserAuthenticatedEvent(userKey, authentication(), null, uri);
    }

    // ---- activation

    public AuthEvent accountDataRequested(UserKey user, LoginName name, PhoneNumber phone, EmailAddress mail) {
        // Applying this event makes the user the session's user and owes the activation.
        return new ActivationStartedEvent(user, name, phone, mail);
    }

    /**
     * The next activation step; once the account was activated in this session, on to the client.
     */
    public AuthEvent activateAccount(UserKey user, LoginName name, PhoneNumber phone, EmailAddress mail) {
        // activatedUser is set only when ActivationCompletionEvent is applied in this session;
        // before that the activation data are asked for.
        if (user.equals(activatedUser)) {
            return new AccountCreatedEvent(user, claims(user, name));
        }
        return accountDataRequested(user, name, phone, mail);
    }

    /**
     * Goes on as the user once the account was activated in this session; before that the
     * activation starts.
     */
    public AuthEvent loginAs(UserKey user, LoginName name, PhoneNumber phone, EmailAddress mail) {
        if (user.equals(activatedUser)) {
            // The account is named by the given login, and the browser goes to redirectUri().
            return new LoginAcceptedEvent(new AuthenticatedAccount(user, name), redirectUri(), device);
        }
        return accountDataRequested(user, name, phone, mail);
    }

    public AuthEvent confirmActivation(List<UUID> userListIds) {
        // Activation after login is offered only when the session's user belongs to one of the
        // given lists; otherwise the login form for those lists is shown.
        if (userKey != null && userListIds.contains(userKey.getUserListId())) {
            return new ActivationAfterLoginStartedEvent(userKey);
        }
        return new LoginRequiredEvent(false, null, null, userListIds, authError);
    }

    // ---- Negotiate

    public AuthEvent negotiate(NegotiateService service, NegotiateRequest negotiateRequest) {
        byte[] token = negotiateRequest.token();
        // With no token, or a header that was not Negotiate with valid Base64, the browser is
        // asked for a Negotiate token.
        if (token == null) {
            return new NegotiateChallengeRequestedEvent(List.of("Negotiate"));
        }
        var outcome = service.negotiate(token);
        // An accepted exchange yields the identity; otherwise the service's challenge goes back
        // prefixed with the scheme for another round.
        return outcome.isAccepted() ? new NegotiateEvent(outcome.identity())
                : new NegotiateRequestAcceptedEvent("Negotiate " + outcome.challenge());
    }

    public AuthEvent negotiateSucceeded(OidcAuthRequest2 userRequest) {
        // Applying the event names the Negotiate user in the held request.
        return new NegotiateSucceededEvent(userRequest);
    }

    // ---- device sign-in

    public AuthEvent chooseDevice(DeviceAuthType type) {
        requireStage(DeviceStage.LOGIN);
        // When the event is applied, the challenge device.renew() returns replaces the stored one
        // and pinOwed is cleared.
        return new DeviceLoginStartedEvent(device.renew(), deviceLogin, type);
    }

    /**
     * Whatever error the device reports, its sign-in ends as failed.
     */
    public AuthEvent reportDeviceError(String error) {
        // The error text is neither kept nor reported.
        return deviceVerificationFailed();
    }

    public AuthEvent deviceVerificationFailed() {
        return new DeviceAuthenticationFailedEvent();
    }

    /**
     * The device's answer goes to verification when it comes from the device and login of this
     * sign-in.
     */
    public AuthEvent completeAuthentication(String instanceId, String loginText, ByteString signature,
            DeviceAuthType type) {
        requireStage(DeviceStage.LOGIN);
        // An answer for another device or login yields a failure event rather than an exception.
        // The user list ids come from the device sign-in request.
        if (!instanceId.equals(device.deviceId()) || !loginText.equals(deviceLogin)) {
            return new DeviceAuthVerificationFailedEvent();
        }
        return new DeviceAuthVerificationStartedEvent(instanceId, loginText, signature, type, device,
                deviceUserListIds);
    }

    public AuthEvent pinVerified(UserKey user) {
        // A PIN check belongs to a device sign-in or to confirming the account's PIN for
        // registration.
        if (deviceStage != DeviceStage.LOGIN && deviceStage != DeviceStage.PIN_CONFIRMATION) {
            throw new IllegalStateException("No PIN check is in progress");
        }
        return new PinVerifyCompletedEvent(user);
    }

    /**
     * After a verified device signature: the PIN question for a PIN key. After a right PIN or a
     * biometrics key: a code when signing in by device, the device's key when registering it.
     */
    public AuthEvent pinVerifyCompleted() {
        // Checked first so that a PIN-key device asks its user for the PIN before any code; a
        // right PIN clears pinOwed.
        if (deviceStage == DeviceStage.LOGIN && pinOwed) {
            return new DevicePinAuthConfirmationRequestedEvent(deviceLogin);
        }
        UserKey user = requireUser();
        if (deviceStage == DeviceStage.LOGIN) {
            // At LOGIN stage the device must have proved the user before the code, which is
            // recorded as a device sign-in.
            checkProven(user);
            return issue(authorizer, userRequest(user), DEVICE_METHOD);
        }
        // Any other stage must be PIN_CONFIRMATION; REGISTRATION, or no device flow at all,
        // throws.
        requireStage(DeviceStage.PIN_CONFIRMATION);
        return new RegisterKeysRequestedEvent(registrantLogin(), DeviceAuthType.PIN);
    }

    public AuthEvent confirmAuthenticationPin(String pin, boolean registerDeviceAsked) {
        // Confirming the account's PIN for registration checks it within the user's own list. A
        // device sign-in instead needs the device to have signed with its PIN key first.
        if (deviceStage == DeviceStage.PIN_CONFIRMATION) {
            return new PinRegistrationVerifyStartedEvent(LoginName.of(registrantLogin()), pin,
                    List.of(requireUser().getUserListId()));
        }
        requireStage(DeviceStage.LOGIN);
        if (!pinOwed) {
            throw new InvalidAuthRequestException("The device has not signed the challenge");
        }
        // The registration wish travels with the check and is stored when the event is applied.
        return new DevicePinAuthVerifyStartedEvent(pin, deviceLogin, deviceUserListIds, device.deviceId(),
                registerDeviceAsked);
    }

    /**
     * Skipping ends a device sign-in as failed and a device registration as skipped; skipping the
     * account's PIN confirmation resets that PIN and goes on to choosing a new one.
     */
    public AuthEvent skip() {
        if (deviceStage == DeviceStage.PIN_CONFIRMATION) {
            return new DeviceSkipPinConfirmationEvent(LoginName.of(registrantLogin()), requireUser().getUserListId());
        }
        // With no device flow, or in REGISTRATION, skipping counts as skipping the registration.
        return deviceStage == DeviceStage.LOGIN ? new DeviceAuthenticationFailedEvent()
                : new RegistrationSkippedEvent();
    }

    // ---- device registration

    public AuthEvent registerDevice(DeviceAuthType type) {
        // Allowed in REGISTRATION or PIN_CONFIRMATION while a device challenge is held.
        requireRegistration();
        return new DeviceRegistrationStartedEvent(type, registrantLogin(), requireUser().getUserListId());
    }

    public AuthEvent pinCodeConfirmationRequested() {
        requireRegistration();
        // Applying this event moves the flow to PIN_CONFIRMATION.
        return new DevicePinConfirmationRequiredEvent();
    }

    public AuthEvent pinCodeSetupRequested() {
        requireRegistration();
        return new PinRegistrationStartedEvent();
    }

    public AuthEvent pinConfirmationSkipped() {
        // Skipping the PIN confirmation and resetting the PIN both start choosing a new PIN, which
        // drops any pending one.
        return pinCodeSetupRequested();
    }

    public AuthEvent pinCodeReset() {
        return pinCodeSetupRequested();
    }

    public AuthEvent changePin() {
        requireRegistration();
        // The reset targets this device within the user's own list.
        return new PinCodeResetEvent(device.deviceId(), List.of(requireUser().getUserListId()));
    }

    public AuthEvent submitRegistrationPin(String pin) {
        requireStage(DeviceStage.REGISTRATION);
        // A null or empty PIN is refused. The accepted PIN becomes pendingPin with PIN_ATTEMPTS
        // tries once the event is applied.
        if (pin == null || pin.isEmpty()) {
            throw new InvalidAuthRequestException("The PIN is empty");
        }
        return new PinRegistrationConfirmRequestedEvent(pin);
    }

    public AuthEvent confirmRegistrationPin(String pin) {
        // No stage is checked here; only a pending PIN is needed. The comparison is exact, and a
        // mismatch reports one try fewer than are left.
        if (pendingPin == null) {
            throw new InvalidAuthRequestException("No new PIN awaits confirmation");
        }
        return pendingPin.equals(pin) ? new DevicePinCreatedEvent()
                : new DevicePinVerificationFailedEvent(pinAttemptsLeft - 1);
    }

    public AuthEvent pinCreated() {
        // DevicePinCreatedEvent leaves pendingPin in place, so this step can still pass it on; its
        // own completion event clears it.
        if (pendingPin == null) {
            throw new IllegalStateException("No new PIN was confirmed");
        }
        return new DevicePinCreationCompletedEvent(registrantLogin(), requireUser().getUserListId(), pendingPin);
    }

    public AuthEvent deviceRegistrationRequested(DeviceAuthType type) {
        requireRegistration();
        return new RegisterKeysRequestedEvent(registrantLogin(), type);
    }

    public AuthEvent completeRegistration(String instanceId, ByteString publicKey, DeviceAuthType type) {
        requireRegistration();
        // The key must come from the device the session's challenge was made for.
        if (!instanceId.equals(device.deviceId())) {
            throw new InvalidAuthRequestException("The key comes from another device");
        }
        return new DeviceRegistrationRequest(registrantLogin(), requireUser().getUserListId(), instanceId, type,
                publicKey);
    }

    public AuthEvent deviceRegisteredForAccount() {
        UserKey user = requireUser();
        // The user must be proved and owe no step before a code follows the registration.
        checkProven(user);
        return issue(authorizer, userRequest(user), authentication());
    }

    // ---- state transitions

    /**
     * The session after the event; events that change no state leave it as it is. Work carried by
     * an event runs here and may throw, which leaves the session unchanged.
     */
    public AuthSession apply(AuthEvent event) {
        // The copy is shallow, but the code and contact collections are replaced, never changed in
        // place, so this session stays as it was. Any exception from work below discards the copy
        // and leaves this session unchanged.
        AuthSession next = copy();
        // Branches are tried in order and at most one runs; an event matching none returns an
        // unchanged copy.
        if (event instanceof SessionStartedEvent e) {
            // The new session drops every earlier field, including a lock and a proven user.
            next = new AuthSession();
            next.configuration = e.configuration();
            next.authError = e.authError();
        } else if (event instanceof AuthStartedEvent e) {
            // restart prepares the flow for the new request.
            next.restart(e);
        } else if (event instanceof LoginRequiredEvent e) {
            // Only the error to show changes.
            next.authError = e.authError();
        } else if (event instanceof IdentityFoundByLoginEvent e) {
            next.loginEvent = e.loginEvent();
            // identifiedUser makes checkProven demand proof before a code goes to this user.
            next.identifiedUser = e.account().userKey();
            next.forUser(e.account().userKey(), e.account().login());
            next.request = e.authRequest();
        } else if (event instanceof IdentityNotFoundByLoginEvent e) {
            next.loginEvent = e.loginEvent();
            next.identifiedUser = null;
            next.forUser(null, null);
            // The request is rebuilt from the client's request and application id, so no user
            // stays named.
            next.request = OidcAuthRequest2.of(request.request(), request.applicationId());
        } else if (event instanceof PasswordFailedEvent e) {
            next.failedAttempts = e.failedAttempts();
            next.lockedUntil = e.lockedUntil();
        } else if (event instanceof PasswordVerifiedEvent e) {
            // Success clears the failure count and the lock, makes the user proven and owes the
            // second factor next.
            next.failedAttempts = 0;
            next.lockedUntil = null;
            next.registerDevice = e.registerDevice();
            next.provenUser = e.userKey();
            next.owed = Owed.SECOND_FACTOR;
            // The request naming the user is built from this session's state, keeping the login
            // already held.
            next.request = userRequest(e.userKey());
            next.forUser(e.userKey(), login);
        } else if (event instanceof SecondFactorPrompt e && e.request() != null) {
            // A prompt without a request does not change the session's user.
            next.request = merge(e.request());
            next.forUser(keyOf(next.request), login);
        } else if (event instanceof SecondFactorCompletedEvent e) {
            next.authentication = e.authMethod();
            // Only a SECOND_FACTOR debt moves on, to PASSWORD_CHANGE; an owed activation stays.
            next.owed = owed == Owed.SECOND_FACTOR ? Owed.PASSWORD_CHANGE : owed;
        } else if (event instanceof UserAuthenticatedEvent e) {
            // Completion clears any owed step and ends any device flow.
            next.authenticated = true;
            next.owed = null;
            next.redirectTarget = e.redirectUri();
            next.authentication = e.authentication();
            // The proven user is kept when the event names no user.
            next.provenUser = e.userKey() != null ? e.userKey() : provenUser;
            next.forUser(next.provenUser, login);
            // A record's request replaces the held one; an event without a record keeps it.
            next.request = e.authRecord() != null ? e.authRecord().request() : request;
            next.deviceStage = null;
            next.pendingPin = null;
        } else if (event instanceof UserLoggedOutEvent) {
            next = new AuthSession();
            // Logging out keeps only the configuration, so a lock and every user field are gone.
            next.configuration = configuration;
        } else if (event instanceof DeviceAuthEvent e) {
            // The device's request names the user, who becomes the session's user.
            next.request = merge(e.request());
            next.forUser(keyOf(next.request), login);
        } else if (event instanceof AccountCreatedEvent e) {
            // Account creation ends the activation debt.
            next.owed = null;
            next.request = merge(e.authRequest());
            next.forUser(e.userKey(), login);
        } else if (event instanceof NegotiateSucceededEvent e) {
            next.request = merge(e.request());
            // The Negotiate user has no login name in the session.
            next.forUser(keyOf(next.request), null);
        } else if (event instanceof ActivationStartedEvent e) {
            // forUser runs first because switching user clears telephone and email; the contacts
            // from the event are set after it.
            next.forUser(e.userKey(), e.login());
            next.telephone = e.telephone();
            next.email = e.email();
            next.confirmationUser = e.userKey();
            // checkProven refuses codes until an applied AccountCreatedEvent, device registration
            // start or completed sign-in clears this.
            next.owed = Owed.ACTIVATION;
        } else if (event instanceof LoginAcceptedEvent e && e.account() != null) {
            // A LoginAcceptedEvent without an account only redirects and changes nothing here.
            next.forUser(e.account().userKey(), e.account().loginName());
        } else if (event instanceof ConfirmationStartedEvent e) {
            // A new confirmation forgets every code sent and every contact confirmed before.
            next.confirmationUser = e.userKey();
            next.codesSent = Map.of();
            next.contactsConfirmed = Set.of();
        } else if (event instanceof ConfirmationCodeRequestedEvent e) {
            // a user who has not proved the identity gets codes only at the account's confirmed contacts
            String sentTo = e.channel().send(e.type(), contactOwner(), contact(e.type()), confirmationUser == null,
                    e.code());
            // codesSent is unmodifiable, so a new map is built; sending the same kind again
            // replaces the contact recorded for it.
            var sent = new EnumMap<ActivationCode, String>(ActivationCode.class);
            sent.putAll(codesSent);
            sent.put(e.type(), sentTo);
            next.codesSent = Map.copyOf(sent);
        } else if (event instanceof ConfirmationCodeEnteredEvent e) {
            // A code is accepted only for a kind a code was sent to, and the kind counts as
            // confirmed only if verify returns without throwing.
            if (!codesSent.containsKey(e.type())) {
                throw new ConfirmationRequestException("No code was sent to this contact");
            }
            e.verifier().verify(e.type(), codesSent.get(e.type()), e.code());
            next.contactsConfirmed = with(contactsConfirmed, e.type());
        } else if (event instanceof ContactsConfirmedEvent e) {
            // With nothing confirmed the completer is not called; the session itself never changes
            // here.
            if (!contactsConfirmed.isEmpty()) {
                e.completer().complete(contactOwner(), contactsConfirmed);
            }
        } else if (event instanceof ActivationCompletionEvent e) {
            // The confirmation user comes first, else the session's user, which must exist.
            UserKey user = confirmationUser != null ? confirmationUser : requireUser();
            // At least one code must have been sent and each kind sent must be confirmed. With
            // codes sent by telephone and by e-mail and only the telephone one confirmed, this
            // throws.
            if (codesSent.isEmpty() || !contactsConfirmed.containsAll(codesSent.keySet())) {
                throw new ConfirmationRequestException("Every contact a code was sent to must be confirmed");
            }
            e.completer().complete(user, contactsConfirmed);
            // The activated user also counts as proven.
            next.activatedUser = user;
            next.provenUser = user;
        } else if (event instanceof PasswordChangeEvent e) {
            if (userKey == null) {
                throw new RegistrationException("The session has no user to change the password of");
            }
            // a restore needs a contact of the user confirmed by code here; a change, the proven user asked to
            if (e.restore() ? contactsConfirmed.isEmpty() || !userKey.equals(contactOwner())
                    : owed != Owed.PASSWORD_CHANGE || !userKey.equals(provenUser)) {
                throw new RegistrationException("The user has not proved the identity");
            }
            // The updater runs before the copy changes; if it throws, apply throws and this
            // session stays as it was.
            e.updater().update(userKey, e.password());
            // a restore goes by the account's confirmed contacts and proves the user
            next.provenUser = e.restore() ? userKey : provenUser;
            // An owed activation survives the password change; any other owed step is cleared.
            next.owed = owed == Owed.ACTIVATION ? owed : null;
        } else if (event instanceof AuthRequest e) {
            // A device sign-in starts: the challenge, login and user lists that the device's
            // answer must match are stored.
            next.deviceStage = DeviceStage.LOGIN;
            next.device = e.device();
            next.deviceLogin = e.login();
            next.deviceUserListIds = e.userListIds();
        } else if (event instanceof DeviceLoginStartedEvent e) {
            next.device = e.challenge();
            // pinOwed stays cleared until the signature for the new challenge is verified.
            next.pinOwed = false;
        } else if (event instanceof DevicePinAuthVerifyStartedEvent e) {
            // Kept for finishAuthentication, which offers device registration when it is set.
            next.registerDevice = e.registerDevice();
        } else if (event instanceof DeviceAuthVerifiedEvent e) {
            // A PIN key proves the user only after the PIN is given, so the proof waits for
            // PinVerifyCompletedEvent; any other key proves the user at once.
            next.pinOwed = e.type() == DeviceAuthType.PIN;
            if (!next.pinOwed) {
                next.deviceProved(e.userKey());
            }
        } else if (event instanceof PinVerifyCompletedEvent e) {
            // The PIN was right, so the user is proven and no PIN is owed.
            next.deviceProved(e.userKey());
            next.pinOwed = false;
        } else if (event instanceof DeviceAuthenticationFailedEvent || event instanceof RegistrationSkippedEvent) {
            // A failed device sign-in or a skipped registration ends the device flow and drops a
            // pending PIN.
            next.deviceStage = null;
            next.pendingPin = null;
        } else if (event instanceof RegistrationRequestedEvent || event instanceof DeviceRegistrationStartedEvent) {
            next.deviceStage = DeviceStage.REGISTRATION;
            // Starting a registration clears any owed step.
            next.owed = null;
        } else if (event instanceof DevicePinConfirmationRequiredEvent) {
            // The account's PIN must be confirmed before the device's key is requested.
            next.deviceStage = DeviceStage.PIN_CONFIRMATION;
        } else if (event instanceof PinRegistrationStartedEvent) {
            next.deviceStage = DeviceStage.REGISTRATION;
            // Choosing a PIN again drops the one awaiting confirmation.
            next.pendingPin = null;
        } else if (event instanceof PinRegistrationConfirmRequestedEvent e) {
            next.pendingPin = e.pin();
            // Confirmation tries start again at PIN_ATTEMPTS for each new PIN.
            next.pinAttemptsLeft = PIN_ATTEMPTS;
        } else if (event instanceof DevicePinVerificationFailedEvent e) {
            next.pinAttemptsLeft = e.remainingAttempts();
            // When no tries are left the pending PIN is dropped, and confirmRegistrationPin
            // refuses until a new one is given.
            next.pendingPin = e.remainingAttempts() > 0 ? pendingPin : null;
        } else if (event instanceof DevicePinCreationCompletedEvent) {
            // The stored PIN is no longer needed once its creation completed.
            next.pendingPin = null;
        }
        return next;
    }

    /**
     * A new OIDC request: the flow starts over; the user stays known unless the request forces
     * a login.
     */
    private void restart(AuthStartedEvent e) {
        // The user is kept only when the held request names one and the new request does not force
        // a login.
        boolean keepUser = request != null && request.userId() != null && !e.request().isForceLogin();
        authorizer = e.authenticationMethod();
        // A kept user carries over into the new request through withUser.
        request = keepUser ? e.request().withUser(request) : e.request();
        device = e.device();
        // Without a kept user, the typed login, identification, contacts and owed step are all
        // dropped.
        if (!keepUser) {
            loginEvent = null;
            identifiedUser = null;
            forUser(null, null);
            owed = null;
        }
        // In every case the sign-in must complete again: authentication, codes, contacts and any
        // device flow are reset, while failedAttempts, lockedUntil and provenUser are left as they
        // were.
        activatedUser = null;
        registerDevice = false;
        authentication = null;
        authenticated = false;
        redirectTarget = null;
        confirmationUser = null;
        codesSent = Map.of();
        contactsConfirmed = Set.of();
        deviceStage = null;
        deviceLogin = null;
        deviceUserListIds = null;
        pendingPin = null;
        pinOwed = false;
    }

    /**
     * The flow is about the given user now; contacts and codes of another user are dropped.
     */
    private void forUser(UserKey user, LoginName name) {
        // Contact and code data are kept only when the same non-null user continues; a null or
        // different user drops them.
        if (user == null || !user.equals(userKey)) {
            telephone = null;
            email = null;
            confirmationUser = null;
            codesSent = Map.of();
            contactsConfirmed = Set.of();
        }
        userKey = user;
        login = name;
    }

    private void deviceProved(UserKey user) {
        provenUser = user;
        // The login is the device's one when a device sign-in set it, else the session's login.
        forUser(user, deviceLogin != null ? LoginName.of(deviceLogin) : login);
    }

    // ---- helpers

    private UserAuthenticatedEvent issue(AuthenticationMethod method, OidcAuthRequest2 userRequest, AuthMethod how) {
        UserKey user = keyOf(userRequest);
        // A method and a client request must both be held, and the request must name a user with
        // both ids.
        if (method == null || userRequest.request() == null) {
            throw new IllegalStateException("No authorization request is in progress");
        }
        if (user == null) {
            throw new InvalidAuthRequestException("The request names no user");
        }
        // The record's id becomes the code in the client's redirect; applying the event completes
        // the session.
        AuthRecord record = method.authorize(userRequest);
        return new UserAuthenticatedEvent(user, how, record, withCode(userRequest.request(), record.id()));
    }

    private AuthEvent issueForUser(AuthenticationMethod method) {
        // Throws IllegalStateException without a user, and InvalidAuthRequestException while a
        // step is owed or proof is missing.
        UserKey user = requireUser();
        checkProven(user);
        return issue(method, userRequest(user), authentication());
    }

    /**
     * A user named by a typed login, or signing in by device, gets a code only after proving the
     * identity.
     */
    private void checkProven(UserKey user) {
        // Any owed step blocks every code, whoever the user is.
        if (owed != null) {
            throw new InvalidAuthRequestException("The sign-in still waits for a step: " + owed);
        }
        // Only a user named by typed login, or any user during a device sign-in, must prove the
        // identity, and a signed-in session's own user is exempt. For example, identifiedUser U
        // with no provenUser throws. Once PasswordVerifiedEvent sets provenUser to U and the owed
        // steps are cleared, the check passes.
        boolean mustProve = user != null && (user.equals(identifiedUser) || deviceStage == DeviceStage.LOGIN);
        if (mustProve && !user.equals(provenUser) && !(authenticated && user.equals(userKey))) {
            throw new InvalidAuthRequestException("The user has not proved the identity");
        }
    }

    private static String withCode(OidcAuthRequest client, String code) {
        String target = client.redirectUri();
        // The code is appended with an ampersand when the redirect already has a query. For
        // example, /cb?x=1 with code a b and state s gives /cb?x=1&code=a%20b&state=s.
        var uri = new StringBuilder(target).append(target.contains("?") ? '&' : '?').append("code=")
                .append(encode(code));
        // The state is appended only when the client sent one.
        if (client.state() != null) {
            uri.append("&state=").append(encode(client.state()));
        }
        return uri.toString();
    }

    private static String encode(String value) {
        // URLEncoder uses form encoding with + for spaces and turns a literal plus into %2B, so
        // the replace only turns spaces into %20.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * The session's request naming the user of the given request.
     */
    private OidcAuthRequest2 merge(OidcAuthRequest2 userRequest) {
        // Without a held request the given one is used as it is.
        return request != null ? request.withUser(userRequest) : userRequest;
    }

    /**
     * The session's request naming the given user.
     */
    private OidcAuthRequest2 userRequest(UserKey user) {
        OidcAuthRequest2 current = requireRequest();
        // The held request is reused when it already names the user; otherwise it is made to name
        // the user with the session's login.
        return user.equals(keyOf(current)) ? current : current.withUser(claims(user, login));
    }

    private static OidcAuthRequest2 claims(UserKey user, LoginName name) {
        // Without a login name, the user id text serves as both identity name and user name.
        String text = name != null ? name.value() : user.getUserId().toString();
        return OidcAuthRequestBuilder.forIdentity(new Identity(text, LOCAL_ISSUER))
                .userId(user.getUserId())
                .userListId(user.getUserListId())
                .userName(text)
                .build();
    }

    private static UserKey keyOf(OidcAuthRequest2 userRequest) {
        // A request names a user only when both the user id and the user list id are present;
        // otherwise this returns null.
        return userRequest.userId() != null && userRequest.userListId() != null
                ? UserKey.of(userRequest.userId(), userRequest.userListId()) : null;
    }

    private AuthMethod authentication() {
        // Before a method is recorded, codes carry the default method with an empty service id.
        return authentication != null ? authentication : new AuthMethod(SessionAuthEntry.DEFAULT_METHOD, "");
    }

    /**
     * The contact of the given kind the activation loaded, or null: then the code goes to the
     * account's own contact.
     */
    private String contact(ActivationCode type) {
        // Any kind other than TELEPHONE reads the e-mail.
        return type == ActivationCode.TELEPHONE ? (telephone == null ? null : telephone.value())
                : (email == null ? null : email.value());
    }

    /**
     * The user whose contacts are confirmed: the one the confirmation started for, else the
     * session's user.
     */
    private UserKey contactOwner() {
        return confirmationUser != null ? confirmationUser : userKey;
    }

    private static Set<ActivationCode> with(Set<ActivationCode> codes, ActivationCode code) {
        // Built as an EnumSet and returned as an unmodifiable copy, since the fields hold only
        // unmodifiable sets; adding a kind already present changes nothing.
        EnumSet<ActivationCode> all = EnumSet.of(code);
        all.addAll(codes);
        return Set.copyOf(all);
    }

    private AuthConfiguration configuration() {
        // Guards every query that needs the client's user lists.
        if (configuration == null) {
            throw new IllegalStateException("The session was not started");
        }
        return configuration;
    }

    private OidcAuthRequest2 requireRequest() {
        if (request == null) {
            throw new IllegalStateException("No authorization request is in progress");
        }
        return request;
    }

    private UserKey requireUser() {
        if (userKey == null) {
            throw new IllegalStateException("The session has no user");
        }
        return userKey;
    }

    private String registrantLogin() {
        if (login == null) {
            throw new IllegalStateException("The session has no login");
        }
        return login.value();
    }

    private void requireStage(DeviceStage stage) {
        // The stage must match, and a device challenge must be held.
        if (deviceStage != stage || device == null) {
            throw new InvalidAuthRequestException("The device flow is not at " + stage);
        }
    }

    private void requireRegistration() {
        // && binds tighter than ||: the check fails when the stage is neither registration stage,
        // or when no device is held.
        if (deviceStage != DeviceStage.REGISTRATION && deviceStage != DeviceStage.PIN_CONFIRMATION
                || device == null) {
            throw new InvalidAuthRequestException("No device registration is in progress");
        }
    }

    private AuthSession copy() {
        try {
            // The class is Cloneable, so the catch never runs; the clone is shallow.
            return (AuthSession) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The user lists a session searches: the default one and all allowed ones.
     */
    public static final class AuthIdentity {

        /**
         * The client's default user list.
         */
        private final UUID userListId;
        /**
         * Every user list the client allows, as the configuration gives them.
         */
        private final List<UUID> authUserListIds;

        private AuthIdentity(UUID userListId, List<UUID> authUserListIds) {
            this.userListId = userListId;
            this.authUserListIds = authUserListIds;
        }

        public UUID getUserListId() {
            return userListId;
        }

        public List<UUID> getAuthUserListIds() {
            return authUserListIds;
        }
    }
}
