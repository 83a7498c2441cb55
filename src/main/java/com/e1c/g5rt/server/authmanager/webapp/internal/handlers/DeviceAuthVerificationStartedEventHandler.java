package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthVerificationFailedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthVerificationStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthVerifiedEvent;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.usermanager.api.DevicePublicKeyType;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks a device's answer to its challenge: the device must belong to the user of the login and
 * its signature of the nonce must verify with the key the device registered for that type.
 */
@Component("AuthManager.DeviceAuthVerificationStartedEventHandler")
public final class DeviceAuthVerificationStartedEventHandler implements DomainEventHandler {

    private final IUserManagerFacade userManagerFacade;
    private final DomainEventBus responder;

    @Autowired
    public DeviceAuthVerificationStartedEventHandler(IUserManagerFacade userManagerFacade, DomainEventBus responder) {
        this.userManagerFacade = userManagerFacade;
        this.responder = responder;
    }

    /**
     * A verified answer is applied as DeviceAuthVerifiedEvent for the device's user; any other
     * answer goes on as DeviceAuthVerificationFailedEvent.
     */
    public HttpResponseBase resolveVerificationStarted(AuthManagerSessionContext context,
                                                       DeviceAuthVerificationStartedEvent event) {
        Optional<IUser> user = findDeviceOwner(userManagerFacade, event.deviceId(), event.login(),
            event.userListIds());
        boolean verified = user
            .flatMap(u -> u.localAccount().getDevice(event.deviceId()))
            .flatMap(device -> device.publicKey(DevicePublicKeyType.valueOf(event.type().name())))
            .map(publicKey -> isSignedBy(publicKey, event))
            .orElse(false);
        AuthEvent result = verified
            ? new DeviceAuthVerifiedEvent(UserKey.of(user.get().id(), user.get().userList().id()), event.type())
            : new DeviceAuthVerificationFailedEvent();
        context.applyEvent(result);
        return responder.dispatch(context, result);
    }

    /**
     * The user in the lists who registered the device and has the given login.
     */
    static Optional<IUser> findDeviceOwner(IUserManagerFacade users, String deviceId, String login,
                                           List<UUID> userListIds) {
        return users.userLocator()
            .findByDevice(deviceId, userListIds)
            .filter(u -> u.localAccount() != null && login.equals(u.localAccount().login()));
    }

    /**
     * SHA256withECDSA over the UTF-8 bytes of the nonce; the key is X.509 DER, as the device sent
     * it at registration. A malformed key or signature does not verify.
     */
    private static boolean isSignedBy(ByteString publicKey, DeviceAuthVerificationStartedEvent event) {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(publicKey.toByteArray())));
            signature.update(event.challenge().challenge().getBytes(StandardCharsets.UTF_8));
            return signature.verify(event.signature().toByteArray());
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        return resolveVerificationStarted(context, (DeviceAuthVerificationStartedEvent) event);
    }
}
