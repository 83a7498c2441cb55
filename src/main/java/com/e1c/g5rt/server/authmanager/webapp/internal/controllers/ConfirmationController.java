/*
 * Drives a confirmation step with POST endpoints that send, verify and resend a code for a field
 * type and then complete the confirmation. Each endpoint builds a session context, calls
 * ConfirmationService, and applies the returned event to the session. The responses carry no body:
 * each Mono<Void> completes once the work is done, on the injected scheduler.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.controllers;

import static com.e1c.g5rt.server.authmanager.webapp.internal.dto.FieldActivationMapper.toActivationType;

import com.e1c.g5rt.server.authmanager.app.api.confirmation.ConfirmationService;
import com.e1c.g5rt.server.authmanager.domain.activation.ActivationCode;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ConfirmationCode;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ConfirmationCompletedEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.FieldCodeRequest;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.localaccount.FieldTypeRequest;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContextFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.server.WebSession;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 * Controller is used to process final user activation.
 */
@Controller("AuthManager.ConfirmationController")
final class ConfirmationController {

    //
    // Fields
    //

    @Autowired
    private AuthManagerSessionContextFactory sessionManager;

    /**
     * Scheduler on which each endpoint's pipeline is subscribed.
     */
    @Autowired
    private Scheduler scheduler;

    /**
     * Produces the events that the endpoints apply to the session context.
     */
    @Autowired
    private ConfirmationService confirmationService;

    //
    // Public api
    //

    @RequestMapping(path = "/auth/confirm/send", method = RequestMethod.POST, consumes = "application/json")
    @ResponseBody
    public Mono<Void> sendConfirmationCode(WebSession sessionData, @RequestBody Mono<FieldTypeRequest> body) {
        // map runs only after the JSON body is decoded, and then() discards the inner Mono and
        // waits only for completion, so an empty body completes without sending anything.
        return body
                .map(request -> {
                    var sessionContext = sessionManager.createContext(sessionData);
                    // The request's field type is mapped to an activation type before a code is
                    // generated for it.
                    var fieldType = toActivationType(request.getFieldType());
                    requestConfirmation(sessionContext, fieldType);
                    return Mono.<Void>empty();
                })
                .then()
                .subscribeOn(scheduler);
    }

    @RequestMapping(path = "/auth/confirm/verify", method = RequestMethod.POST, consumes = "application/json")
    @ResponseBody
    public Mono<Void> verifyConfirmationCode(WebSession sessionData, @RequestBody Mono<FieldCodeRequest> body) {
        return body.map(request -> {
                    var sessionContext = sessionManager.createContext(sessionData);

                    var code = request.getCode();
                    var fieldType = toActivationType(request.getFieldType());
                    // The verification result is applied as an event; this method does not check
                    // it, so a mismatch is recorded only through whatever event the service
                    // returns.
                    sessionContext.applyEvent(confirmationService.verifyCode(fieldType, code));
                    return Mono.<Void>empty();
                })
                .then()
                .subscribeOn(scheduler);
    }

    /**
     * Follows the same path as sendConfirmationCode, so each retry generates and sends a new code.
     */
    @RequestMapping(path = "/auth/confirm/retry", method = RequestMethod.POST)
    @ResponseBody
    public Mono<Void> retryConfirmation(WebSession sessionData, @RequestBody Mono<FieldTypeRequest> body) {
        return body
                .map(request -> {
                    // just resend code by given type
                    var type = toActivationType(request.getFieldType());
                    var sessionContext = sessionManager.createContext(sessionData);
                    requestConfirmation(sessionContext, type);
                    return Mono.<Void>empty();
                })
                .then()
                .subscribeOn(scheduler);
    }

    /**
     * Takes no body; first the auth process is advanced with a ConfirmationCompletedEvent, and
     * then the service's completion event is applied to the session.
     */
    @RequestMapping(path = "/auth/confirm/complete", method = RequestMethod.POST)
    @ResponseBody
    public Mono<Void> completeConfirmation(WebSession sessionData) {
        return Mono.fromCallable(() -> {
                    var sessionContext = sessionManager.createContext(sessionData);
                    sessionContext.executeAuthProcess(new ConfirmationCompletedEvent());
                    sessionContext.applyEvent(confirmationService.completeConfirmation());
                    return Mono.<Void>empty();
                })
                .then()
                .subscribeOn(scheduler);
    }

    //
    // Utilities
    //

    private void requestConfirmation(AuthManagerSessionContext sessionContext, ActivationCode type) {
        // A fresh code is generated on every send and every retry and passed to the service with
        // the field type; the event it returns is applied to the session.
        var confirmation = ConfirmationCode.generate(4);

        sessionContext.applyEvent(confirmationService.sendCode(type, confirmation));
    }
}
