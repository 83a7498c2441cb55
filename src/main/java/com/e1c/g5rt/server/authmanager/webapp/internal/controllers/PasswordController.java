/*
 * Backs the password pages. Two GET JSON models report whether the user behind the session's login
 * event has a confirmed contact, and which masked contacts it has. Two POST endpoints apply a
 * password change or a password restore to the session context as domain events, without
 * dispatching them. Every endpoint resolves the user through findUser, which searches only the
 * session identity's user lists by login, email or telephone, depending on the login type.
 * Dependencies are injected into fields, and all work is subscribed on the injected scheduler.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.controllers;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.server.authmanager.app.api.registration.RegistrationService;
import com.e1c.g5rt.server.authmanager.domain.auth.AuthMethod;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.localaccount.ContactMasker;
import com.e1c.g5rt.server.authmanager.domain.login.LoginEventFactory;
import com.e1c.g5rt.server.authmanager.domain.login.LoginType;
import com.e1c.g5rt.server.authmanager.domain.registration.RegistrationException;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorCompletedEvent;
import com.e1c.g5rt.server.authmanager.domain.session.SessionAuthEntry;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.ContactInfo;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.PasswordRequest;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.PasswordRestoreInfo;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContextFactory;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserLocalAccount;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;
import com.e1c.g5rt.usermanager.api.IUserManagerUserLocator;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.server.WebSession;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Controller("AuthManager.PasswordController")
final class PasswordController {

    @Autowired
    private IUserManagerFacade userManagerFacade;

    @Autowired
    private Scheduler scheduler;

    @Autowired
    private AuthManagerSessionContextFactory sessionStore;

    @Autowired
    private RegistrationService registrationService;

    @RequestMapping(path = "/auth/login/password/model",
            method = RequestMethod.GET,
            produces = "application/json")
    @ResponseBody
    public Mono<PasswordRestoreInfo> passwordModel(WebSession session) {
        return Mono
                .fromCallable(() -> {
                    AuthManagerSessionContext context = sessionStore.createContext(session);
                    // The flag is true when the user has a confirmed telephone or email, and false
                    // for an unknown user; the session's login event is returned alongside it.
                    return new PasswordRestoreInfo(hasConfirmedContact(context), context.getAuthData().getLoginEvent());
                })
                .subscribeOn(scheduler);
    }

    @RequestMapping(path = "/auth/login/password/restore/model",
            method = RequestMethod.GET,
            produces = "application/json")
    @ResponseBody
    public Mono<ContactInfo> restoreModel(WebSession session) {
        return Mono
                .fromCallable(() -> {
                    AuthManagerSessionContext context = sessionStore.createContext(session);
                    IUser user = findUser(context);
                    ContactInfo contactInfo;
                    // An unknown user gets the same response shape as a user with no confirmed
                    // contacts: both values are null.
                    if (user == null) {
                        contactInfo = new ContactInfo(null, null);
                    } else {
                        IUserLocalAccount localAccount = user.localAccount();
                        // Unconfirmed contacts are dropped before masking; for example, a
                        // confirmed email with an unconfirmed telephone gives a masked email and a
                        // null telephone.
                        String telephone = localAccount.isTelephoneConfirmed() ? localAccount.telephone() : null;
                        String email = localAccount.isEmailConfirmed() ? localAccount.email() : null;

                        contactInfo = new ContactInfo(
                                email == null ? null : ContactMasker.maskEmail(email),
                                telephone == null ? null : ContactMasker.maskTelephone(telephone)
                        );
                    }

                    return contactInfo;
                })
                .subscribeOn(scheduler);
    }

    @RequestMapping(path = "/auth/login/password/change",
            method = RequestMethod.POST)
    @ResponseBody
    public Mono<Void> changePassword(WebSession session,
                                     @RequestBody Mono<PasswordRequest> requestMono) {
        // An empty body skips flatMap, so the response completes without any event being applied.
        return requestMono
                .flatMap(request -> {
                    AuthManagerSessionContext context = sessionStore.createContext(session);
                    IUser user = findUser(context);
                    // Fails with RegistrationException when no user matches the session's login.
                    if (user == null) {
                        return Mono.error(new RegistrationException());
                    }
                    IUserLocalAccount localAccount = user.localAccount();
                    // A change is accepted only when the account's password authentication reports
                    // that a change is required.
                    if (!localAccount.passwordAuthentication().changeRequired()) {
                        return Mono.error(new RegistrationException());
                    }

                    // The event is built from the new password and applied to the session; nothing
                    // is dispatched here.
                    AuthEvent domainEvent = registrationService.createPasswordChange(request.getPassword());
                    context.applyEvent(domainEvent);

                    // Completing empty lets then() finish the response without a body.
                    return Mono.empty();
                }).then()
                .subscribeOn(scheduler);
    }

    @RequestMapping(path = "/auth/login/password/restore",
            method = RequestMethod.POST)
    @ResponseBody
    public Mono<Void> restorePassword(WebSession session,
                                 @RequestBody Mono<PasswordRequest> requestMono) {
        return requestMono
                .flatMap(request -> {
                    AuthManagerSessionContext context = sessionStore.createContext(session);
                    // A restore is allowed only for a user with a confirmed telephone or email,
                    // and an unknown user counts as having neither.
                    if (!hasConfirmedContact(context)) {
                        return Mono.error(new RegistrationException());
                    }

                    AuthEvent domainEvent = registrationService.createPasswordRestore(request.getPassword());
                    context.applyEvent(domainEvent);
                    // Applied after the restore event, this marks the second factor as complete,
                    // with the PASSWORD entry and an empty detail string.
                    context.applyEvent(new SecondFactorCompletedEvent(new AuthMethod(SessionAuthEntry.PASSWORD, "")));

                    return Mono.empty();
                }).then()
                .subscribeOn(scheduler);
    }

    @Nullable
    private IUser findUser(AuthManagerSessionContext context) {
        // The search is limited to the identity's auth user lists.
        List<UUID> allowedUserLists = context.getAuthData().getAuthIdentity().getAuthUserListIds();
        LoginEventFactory loginEvent = context.getAuthData().getLoginEvent();
        LoginType loginType = loginEvent.type();

        IUserManagerUserLocator locator = userManagerFacade.userLocator();
        // Only LOGIN and EMAIL are matched explicitly; every other login type is searched by
        // telephone.
        if (loginType.equals(LoginType.LOGIN)) {
            // Each lookup turns an empty Optional into null, which every caller checks.
            return locator.findByLogin(loginEvent.getLogin().value(), allowedUserLists).orElse(null);
        } else if (loginType.equals(LoginType.EMAIL)) {
            return locator.findByEmail(loginEvent.getEmail().value(), allowedUserLists).orElse(null);
        } else {
            return locator.findByTelephone(loginEvent.getTelephone().value(), allowedUserLists).orElse(null);
        }
    }

    /**
     * Calls findUser each time, so every use runs a fresh locator query.
     */
    private boolean hasConfirmedContact(AuthManagerSessionContext context) {
        IUser user = findUser(context);
        if (user == null) {
            return false;
        }

        IUserLocalAccount localAccount = user.localAccount();
        return localAccount.isTelephoneConfirmed() || localAccount.isEmailConfirmed();
    }
}
