/*
 * Decides, after a device asks to register, whether the user sees a registration question page or
 * goes straight to an OIDC sign-in. The user is located by login within the event's user lists,
 * and the challenge's device id is looked up among that account's devices. An unknown device, or a
 * known one missing keys or with a PIN code set, gets a redirect whose query flags say what to
 * offer or confirm. A known device with all needed keys and no PIN code set gets an OIDC request,
 * which is applied to the session and dispatched.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.appengine.core.variant.shared.identity.Identity;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest2;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequestBuilder;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceChallenge;
import com.e1c.g5rt.server.authmanager.domain.device.RegistrationRequestedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.login.LoginName;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.usermanager.api.DevicePublicKeyType;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserDevice;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@Component("AuthManager.DeviceRegistrationRequestedEventHandler")
public final class DeviceRegistrationRequestedEventHandler implements DomainEventHandler {

    /**
     * Query parameter names read by the question page; when one is present its value is always
     * "true".
     */
    private static final String CONFIRM_PIN = "confirmPin";
    private static final String OFFER_PIN = "offerPin";
    private static final String OFFER_BIO = "offerBio";
    private static final String BIOMETRICS = "biometrics";
    private static final String CHANGE_PIN = "changePin";

    private final IUserManagerFacade userManagerFacade;
    private final DomainEventBus viewResolver;

    @Autowired
    public DeviceRegistrationRequestedEventHandler(IUserManagerFacade userManagerFacade,
                                                   DomainEventBus viewResolver) {
        this.userManagerFacade = userManagerFacade;
        this.viewResolver = viewResolver;
    }

    public HttpResponseBase resolveRegistrationRequested(AuthManagerSessionContext context,
                                                         RegistrationRequestedEvent event) {
        DeviceChallenge challenge = event.getChallenge();
        String supportedBiometrics = challenge.getSupportedBiometrics();
        LoginName loginName = LoginName.of(event.getLogin());
        // orElseThrow throws NoSuchElementException when no user has this login in the event's
        // user lists.
        IUser user = userManagerFacade
            .userLocator()
            .findByLogin(loginName.value(), event.getUserListIds())
            .orElseThrow();

        Optional<IUserDevice> device = user.localAccount().getDevice(challenge.deviceId());

        UriComponentsBuilder builder = UriComponentsBuilder.fromPath("/device/register/question")
            .queryParam(BIOMETRICS, "{supportedBiometrics}");
        Map<String, String> params = new HashMap<>();
        params.put("supportedBiometrics", supportedBiometrics);

        if (device.isEmpty()) {
            // An account that already has a PIN code is asked to confirm it; otherwise a new PIN
            // is offered.
            builder = builder.queryParam(user.localAccount().isPinCodeSet() ? CONFIRM_PIN : OFFER_PIN,
                "{confirmOrOffer}");
            params.put("confirmOrOffer", Boolean.TRUE.toString());
            // For example, with a PIN code set, biometrics available and supported value "face",
            // the result is
            // /device/register/question?biometrics=face&confirmPin=true&offerBio=true.
            if (challenge.isBiometricsAvailable()) {
                builder = builder.queryParam(OFFER_BIO, "{biometrics}");
                params.put(BIOMETRICS, Boolean.TRUE.toString());
            }
            // build with a map expands each placeholder by name and encodes the values, so every
            // placeholder added above needs a matching map key.
            return new RedirectResponse(builder
                .build(params)
                .toASCIIString());
        } else {
            IUserDevice userDevice = device.get();
            // All three must hold: the device has a PIN key, biometrics is either unavailable or
            // already registered, and the account has no PIN code set. For example, a PIN-only
            // device with no biometrics available and no PIN code goes to OIDC. The same device
            // with a PIN code set falls through and gets changePin.
            if (userDevice.isRegisteredBy(DevicePublicKeyType.PIN)
                && (!challenge.isBiometricsAvailable() || userDevice.isRegisteredBy(DevicePublicKeyType.BIOMETRICS))
                && !user.localAccount().isPinCodeSet()) {
                // Biometrics is up-to-date, keys are registered

                OidcAuthRequest2 authRequest = OidcAuthRequestBuilder
                    .forIdentity(new Identity(user.localAccount().login(), "local"))
                    .userId(user.id())
                    .userListId(user.userList().id())
                    .userName(user.name())
                    .build();
                // The auth data turns the OIDC request into a session event. It is applied before
                // dispatch so the next handler sees the pending request.
                AuthEvent authEvent = context.getAuthData().oidcRequested(authRequest);
                context.applyEvent(authEvent);
                return viewResolver.dispatch(context, authEvent);
            } else {
                // Something changed

                if (challenge.isBiometricsAvailable()
                    && !userDevice.isRegisteredBy(DevicePublicKeyType.BIOMETRICS)) {
                    // For example, a device with a PIN key but no biometrics key, biometrics
                    // available and a PIN code set yields offerBio=true and changePin=true, but no
                    // PIN offer.
                    builder = builder.queryParam(OFFER_BIO, "{offerBio}");
                    params.put(OFFER_BIO, Boolean.TRUE.toString());
                }
                if (!userDevice.isRegisteredBy(DevicePublicKeyType.PIN)) {
                    // The placeholder name differs from the new-device branch, but the choice rule
                    // is the same: confirm an existing PIN code, otherwise offer one.
                    builder = builder.queryParam(user.localAccount().isPinCodeSet() ? CONFIRM_PIN : OFFER_PIN,
                        "{confirmOrOfferPin}");
                    params.put("confirmOrOfferPin", Boolean.TRUE.toString());
                }
                // The account having a PIN code is enough for this flag, regardless of the two
                // checks above. A device whose keys are all registered still reaches this redirect
                // with changePin alone.
                if (user.localAccount().isPinCodeSet()) {
                    builder = builder.queryParam(CHANGE_PIN, "{changePin}");
                    params.put(CHANGE_PIN, Boolean.TRUE.toString());
                }
                return new RedirectResponse(builder
                    .build(params)
                    .toASCIIString());
            }
        }
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        return resolveRegistrationRequested(context, (RegistrationRequestedEvent) event);
    }
}
