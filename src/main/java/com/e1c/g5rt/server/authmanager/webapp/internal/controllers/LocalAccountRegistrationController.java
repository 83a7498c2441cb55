/*
 * Exposes the JSON endpoints used while creating a local account during registration: listing the
 * offered contact methods, creating the account, updating a field, changing the password and
 * completing registration. Each endpoint builds a session context from the WebSession and passes
 * either a result from RegistrationService or a new RegistrationComplete to executeAuthProcess,
 * with the work subscribed on the injected scheduler. The listing and creation endpoints take the
 * user list id from the current registration in the session's auth process data, so they depend on
 * that registration being present.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.controllers;

import com.e1c.g5rt.server.authmanager.app.api.registration.RegistrationService;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ConfirmationStartedEvent;
import com.e1c.g5rt.server.authmanager.domain.registration.RegistrationComplete;
import com.e1c.g5rt.server.authmanager.domain.registration.RegistrationContactType;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.FieldActivationMapper;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.localaccount.ContactMethod;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.localaccount.CreateLocalAccountRequest;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.localaccount.FieldValue;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.localaccount.PasswordBody;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContextFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.server.WebSession;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Controller("AuthManager.LocalAccountRegistrationController")
final class LocalAccountRegistrationController {

    /**
     * Field injection: these fields stay null until Spring fills them, so the class works only as
     * a Spring-managed bean.
     */
    @Autowired
    private AuthManagerSessionContextFactory sessionManager;
    @Autowired
    private RegistrationService registrationService;
    @Autowired
    private Scheduler scheduler;

    @RequestMapping(path = "/auth/account",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public Mono<List<ContactMethod>> listAccountTypes(WebSession webSession) {
        return Mono.fromCallable(() -> {
            AuthManagerSessionContext context = sessionManager.createContext(webSession);
            // The user list comes from the session's current registration, not from anything in
            // the request.
            UUID userListId = context.getAuthProcessData().getCurrentRegistration().getUserListId();
            // The value returned by executeAuthProcess is the collection that the next step checks
            // for contact types.
            return context.executeAuthProcess(registrationService.listContactMethods(userListId));
        })
                .map(request -> {
                    // The output order is fixed, telephone before email, whatever order the
                    // returned collection has. A result with only EMAIL_CONTACT gives [EMAIL], and
                    // a result with neither type gives an empty list.
                    List<ContactMethod> contactMethods = new ArrayList<>();
                    if (request.contains(RegistrationContactType.TELEPHONE_CONTACT)) {
                        contactMethods.add(ContactMethod.TELEPHONE);
                    }
                    if (request.contains(RegistrationContactType.EMAIL_CONTACT)) {
                        contactMethods.add(ContactMethod.EMAIL);
                    }
                    return contactMethods;
                })
                .subscribeOn(scheduler);
    }

    @RequestMapping(path = "/auth/account",
                    method = RequestMethod.POST,
                    consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public Mono<Void> saveAccount(WebSession webSession, @RequestBody Mono<CreateLocalAccountRequest> requestMono) {
        // The body is received as a Mono, so the session work starts only after the body is
        // decoded. An empty body completes the request without creating an account.
        return requestMono.map(request -> {
            AuthManagerSessionContext context = sessionManager.createContext(webSession);
            UUID userListId = context.getAuthProcessData().getCurrentRegistration().getUserListId();
            var authProcessData = registrationService.createAccount(
                    userListId,
                    request.getLogin(),
                    request.getPassword(),
                    request.getTelephone(),
                    request.getEmail());
            // The account result is executed on the session before the user key is read for the
            // ConfirmationStartedEvent, so the key is read after this step has run.
            context.executeAuthProcess(authProcessData);
            context.applyEvent(new ConfirmationStartedEvent(context.getAuthProcessData().getUserKey()));
            return Mono.empty();
        })
                .then()
                .subscribeOn(scheduler);
    }

    @RequestMapping(path = "/auth/account/update",
                    method = RequestMethod.POST,
                    consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public Mono<Void> updateAccount(WebSession webSession, @RequestBody Mono<FieldValue> fieldValueMono) {
        return fieldValueMono.map(field -> {
            AuthManagerSessionContext context = sessionManager.createContext(webSession);
            // The DTO's field type is translated to an activation type before the service builds
            // the update from it and the new value.
            context.executeAuthProcess(
                    registrationService.updateField(
                            FieldActivationMapper.toActivationType(field.getFieldType()),
                            field.getValue()
                    )
            );
            return Mono.empty();
        })
                .then()
                .subscribeOn(scheduler);
    }

    @RequestMapping(path = "/auth/account/password",
                    method = RequestMethod.POST,
                    consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public Mono<Void> changePassword(WebSession webSession,
                                     @RequestBody PasswordBody password) {
        // The password body is bound up front, unlike the two handlers above, which receive their
        // bodies as a Mono.
        return Mono.fromCallable(() -> {
            AuthManagerSessionContext context = sessionManager.createContext(webSession);
            context.executeAuthProcess(registrationService.changePassword(password.getPassword()));
            return Mono.empty();
        })
                .then()
                .subscribeOn(scheduler);
    }

    @RequestMapping(path = "/auth/account/complete",
                    method = RequestMethod.POST)
    @ResponseBody
    public Mono<Void> completeRegistration(WebSession webSession) {
        return Mono.fromCallable(() -> {
            AuthManagerSessionContext context = sessionManager.createContext(webSession);
            // Marks registration as finished by executing a new RegistrationComplete on the
            // session context; no request body is read.
            context.executeAuthProcess(new RegistrationComplete());
            return Mono.empty();
        })
                .then()
                .subscribeOn(scheduler);
    }
}
