/*
 * Handles the HTTP steps of device-based authentication and device registration: choosing a
 * device, the device's reply with a signed challenge or an error, registering a device with its
 * public key, and entering or changing a PIN. Every handler follows the same sequence inside
 * Mono.fromCallable, subscribed on the injected scheduler. It builds a session context from the
 * WebSession and asks the context's auth data for the AuthEvent that matches the request. It then
 * applies that event to the context, dispatches it through the event bus, and turns the result
 * into a redirect view resolved against the request and the proxy URL resolver. In every handler
 * the event is applied to the session context before it is dispatched. Invalid answers are logged
 * and raised as MessageException inside the callable, so they reach the caller as an error signal
 * of the returned Mono.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.controllers;

import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthType;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.session.AuthSession;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import static com.e1c.g5rt.server.authmanager.webapp.internal.IMessageList.Messages;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.DeviceActionAnswer;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.DevicePinAnswer;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContextFactory;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.MessageException;
import com.e1c.g5rt.server.webflux.support.proxy.ProxyUrlResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.reactive.result.view.View;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebSession;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 * Controller to work with device authentication data.
 */
@Controller("AuthManager.DeviceController")
// CSOFF: IllegalCatch
public final class DeviceController {

    private static final Logger log = LoggerFactory.getLogger(DeviceController.class);

    /**
     * Request parameter names. Two handlers share the path /auth/device/reply and two share
     * /auth/device/register/reply, each pair with the same method, and Spring picks between them
     * by which of these parameters the query carries. Renaming one of these constants therefore
     * changes routing as well as binding.
     */
    private static final String LOGIN_PARAM = "login";
    private static final String INSTANCE_ID_PARAM = "instance_id";
    private static final String ERROR_PARAM = "error";
    private static final String CHALLENGE_SIGNATURE_PARAM = "challenge_signature";
    private static final String PUBLIC_KEY_PARAM = "public_key";
    private static final String TYPE_PARAM = "type";

    /**
     * Named as a flow service but typed as the event bus. Each handler passes its already applied
     * event here and hands the returned value to RedirectViews.create.
     */
    private final DomainEventBus authFlowService;
    private final ProxyUrlResolver proxyUrlResolver;
    /**
     * Builds a session context over the given WebSession. Handlers call it inside the callable, so
     * building the context also happens on the scheduler.
     */
    private final AuthManagerSessionContextFactory sessionManager;
    /**
     * Every handler subscribes its callable on this scheduler, so the handler bodies run on its
     * threads rather than on the thread that subscribes.
     */
    private final Scheduler scheduler;

    /**
     * Device controller constructor.
     *
     * @param authFlowService auth flow service
     * @param proxyUrlResolver proxy url resolver
     * @param sessionManager session manager
     * @param scheduler scheduler
     */
    @Autowired
    public DeviceController(DomainEventBus authFlowService,
            ProxyUrlResolver proxyUrlResolver,
            AuthManagerSessionContextFactory sessionManager,
            Scheduler scheduler) {
        this.authFlowService = authFlowService;
        this.proxyUrlResolver = proxyUrlResolver;
        this.sessionManager = sessionManager;
        this.scheduler = scheduler;
    }

    /**
     * Try authenticate with device.
     *
     * @param exchange request exchange
     * @param webSession web session
     * @param answer answer from user
     * @return device login page
     */
    @RequestMapping(path = "/auth/device/login",
                    method = RequestMethod.POST,
                    consumes = MediaType.APPLICATION_JSON_VALUE)
    public Mono<View> loginDevice(ServerWebExchange exchange,
            WebSession webSession,
            @RequestBody DeviceActionAnswer answer) {
        // Proceeds only when the client confirms authentication. Any other answer is logged with
        // its full content and rejected before a session context is built, so no event is applied
        // for it.
        return Mono.fromCallable(() -> {
            if (!answer.isConfirmAuthentication()) {
                log.warn(Messages.expected_auth_confirmation() + answer.toString());
                throw new MessageException(Messages::expected_auth_confirmation);
            }
            var sessionContext = sessionManager.createContext(webSession);
            var type = answer.getType();
            // chooseDevice turns the device type carried in the answer into the event. The type is
            // passed on as sent, with no check in this handler.
            AuthEvent event = sessionContext.getAuthData().chooseDevice(type);
            sessionContext.applyEvent(event);
            return RedirectViews.create(
                    authFlowService.dispatch(sessionContext, event),
                    exchange.getRequest(),
                    proxyUrlResolver);
        }).subscribeOn(scheduler);
    }

    /**
     * Handle error reply of device authentication.
     *
     * @param exchange request exchange
     * @param webSession web session
     * @param error error
     * @return replyDevice page
     */
    @RequestMapping(path = "/auth/device/reply",
            method = RequestMethod.GET,
            params = ERROR_PARAM)
    public Mono<View> replyDeviceError(ServerWebExchange exchange,
            WebSession webSession,
            @RequestParam(ERROR_PARAM) String error) {
        return Mono.fromCallable(() -> {
            var sessionContext = sessionManager.createContext(webSession);
            // Selected only when the query has an error parameter. The raw error text goes to the
            // auth data, which produces the event for a failed device reply.
            AuthEvent event = sessionContext.getAuthData().reportDeviceError(error);
            sessionContext.applyEvent(event);
            return RedirectViews.create(authFlowService.dispatch(sessionContext, event),
                    exchange.getRequest(),
                    proxyUrlResolver);
        }).subscribeOn(scheduler);
    }

    /**
     * Try authenticate with device and replies to finish authentication.
     *
     * @param exchange request exchange
     * @param webSession web session
     * @param instanceId instance ID
     * @param login login
     * @param authType auth type
     * @param challengeSignature challengeSignature
     * @return replyDevice page
     */
    @RequestMapping(path = "/auth/device/reply",
                    method = RequestMethod.GET,
                    params = { INSTANCE_ID_PARAM, LOGIN_PARAM, TYPE_PARAM, CHALLENGE_SIGNATURE_PARAM })
    public Mono<View> replyDeviceAuth(ServerWebExchange exchange,
            WebSession webSession,
            @RequestParam(INSTANCE_ID_PARAM) String instanceId,
            @RequestParam(LOGIN_PARAM) String login,
            @RequestParam(TYPE_PARAM) DeviceAuthType authType,
            @RequestParam(CHALLENGE_SIGNATURE_PARAM) String challengeSignature) {
        // Selected when instance_id, login, type and challenge_signature are all present. Spring
        // binds type to the DeviceAuthType enum, so a value that names no constant fails binding
        // before this body runs.
        return Mono.fromCallable(() -> {
            var sessionContext = sessionManager.createContext(webSession);
            // The challenge signature arrives Base64 encoded and is decoded to bytes here. It is
            // then passed together with the instance id, login and auth type to complete the
            // authentication.
            AuthEvent event = sessionContext.getAuthData().completeAuthentication(
                    instanceId, 
                    login, 
                    ByteString.copyFromBase64String(challengeSignature), 
                    authType
            );
            sessionContext.applyEvent(event);
            return RedirectViews.create(
                    authFlowService.dispatch(sessionContext, event),
                    exchange.getRequest(),
                    proxyUrlResolver);
        }).subscribeOn(scheduler);
    }

    /**
     * Device registration request.
     *
     * @param exchange request exchange
     * @param webSession web session
     * @param answer answer from user
     * @return device login page
     */
    @RequestMapping(path = "/auth/device/register/question",
                    method = RequestMethod.POST,
                    consumes = MediaType.APPLICATION_JSON_VALUE)
    public Mono<View> requestDeviceRegistration(ServerWebExchange exchange,
            WebSession webSession,
            @RequestBody DeviceActionAnswer answer) {
        return Mono.fromCallable(() -> {
            var sessionContext = sessionManager.createContext(webSession);
            // Registration is checked before skip, so an answer with both flags set only registers
            // the device. An answer with neither flag is logged and rejected; the session context
            // has already been created by then, but no event has been applied.
            if (answer.isRegistration()) {
                AuthEvent event = sessionContext.getAuthData().registerDevice(answer.getType());
                sessionContext.applyEvent(event);
                return RedirectViews.create(authFlowService.dispatch(sessionContext, event),
                        exchange.getRequest(),
                        proxyUrlResolver);
            } else if (answer.isSkip()) {
                AuthEvent event = sessionContext.getAuthData().skip();
                sessionContext.applyEvent(event);
                return RedirectViews.create(
                        authFlowService.dispatch(sessionContext, event),
                        exchange.getRequest(),
                        proxyUrlResolver);
            } else {
                log.warn(Messages.expected_registration_or_registration_rejection() + answer.toString());
                throw new MessageException(Messages::expected_registration_or_registration_rejection);
            }
        }).subscribeOn(scheduler);
    }

    /**
     * Error on device registration.
     *
     * @param exchange request exchange
     * @param webSession web session
     * @param error error from device registration
     * @return device login page
     */
    @RequestMapping(path = "/auth/device/register/reply",
            method = RequestMethod.GET,
            params = ERROR_PARAM)
    public Mono<View> replyRegistrationError(ServerWebExchange exchange,
            WebSession webSession,
            @RequestParam(ERROR_PARAM) String error) {
        return Mono.fromCallable(() -> {
            var sessionContext = sessionManager.createContext(webSession);
            // An error reply from registration produces the same skip event that a declined
            // registration produces in requestDeviceRegistration.
            AuthEvent event = sessionContext.getAuthData().skip();
            sessionContext.applyEvent(event);
            return RedirectViews.create(authFlowService.dispatch(sessionContext, event),
                    exchange.getRequest(),
                    proxyUrlResolver);
        }).subscribeOn(scheduler);
    }

    /**
     * Complete device registration.
     *
     * @param exchange request exchange
     * @param webSession web session
     * @param instanceId instance ID
     * @param publicKey public key
     * @param type auth type
     * @return replyDevice page
     */
    @RequestMapping(path = "/auth/device/register/reply",
                    method = RequestMethod.GET,
                    params = { INSTANCE_ID_PARAM, PUBLIC_KEY_PARAM, TYPE_PARAM })
    public Mono<View> replyDeviceRegistration(ServerWebExchange exchange,
            WebSession webSession,
            @RequestParam(INSTANCE_ID_PARAM) String instanceId,
            @RequestParam(PUBLIC_KEY_PARAM) String publicKey,
            @RequestParam(TYPE_PARAM) DeviceAuthType type) {
        return Mono.fromCallable(() -> {
            var sessionContext = sessionManager.createContext(webSession);
            // The public key comes Base64 encoded in the query. It is decoded through toByteString
            // before completeRegistration receives it along with the instance id and the type.
            var byteString = toByteString(publicKey);
            var event = sessionContext.getAuthData().completeRegistration(instanceId, byteString, type);
            sessionContext.applyEvent(event);
            return RedirectViews.create(authFlowService.dispatch(sessionContext, event),
                    exchange.getRequest(),
                    proxyUrlResolver);
        }).subscribeOn(scheduler);
    }

    /**
     * Handle pin reply from user.
     *
     * @param exchange request exchange
     * @param webSession web session
     * @param pinAnswer answer from user
     * @return replyPin page
     */
    @RequestMapping(path = "/auth/device/pin/reply",
                    method = RequestMethod.POST,
                    consumes = MediaType.APPLICATION_JSON_VALUE)
    public Mono<View> replyPin(ServerWebExchange exchange,
            WebSession webSession,
            @RequestBody DevicePinAnswer pinAnswer) {
        return Mono.fromCallable(() -> {
            var sessionContext = sessionManager.createContext(webSession);
            // Skip is checked before any PIN flag, so a skip answer never reaches pinEvent and its
            // PIN value is not read.
            if (pinAnswer.isSkip()) {
                AuthEvent event = sessionContext.getAuthData().skip();
                sessionContext.applyEvent(event);
                return RedirectViews.create(
                        authFlowService.dispatch(sessionContext, event),
                        exchange.getRequest(),
                        proxyUrlResolver);
            }
            // pinEvent chooses the event from the answer's flags. For an answer with no recognised
            // flag it throws, which ends the callable before applyEvent runs.
            AuthEvent event = pinEvent(sessionContext.getAuthData(), pinAnswer);
            sessionContext.applyEvent(event);
            return RedirectViews.create(authFlowService.dispatch(sessionContext, event),
                    exchange.getRequest(),
                    proxyUrlResolver);
        }).subscribeOn(scheduler);
    }

    /**
     * Pin change request.
     *
     * @param exchange request exchange
     * @param webSession web session
     * @return replyPin page
     */
    @RequestMapping(path = "/auth/device/pin/change",
                    method = RequestMethod.POST)
    public Mono<View> changePin(ServerWebExchange exchange,
            WebSession webSession) {
        return Mono.fromCallable(() -> {
            var sessionContext = sessionManager.createContext(webSession);
            // Takes no request body; the change-PIN event comes entirely from the session's auth
            // data.
            AuthEvent event = sessionContext.getAuthData().changePin();
            sessionContext.applyEvent(event);
            return RedirectViews.create(
                    authFlowService.dispatch(sessionContext, event),
                    exchange.getRequest(),
                    proxyUrlResolver);
        }).subscribeOn(scheduler);
    }

    /**
     * Maps a PIN answer to an event by testing its flags in a fixed order: registration, then
     * registration confirmation, then authentication confirmation, and the first match wins. For
     * example, an answer with both the registration and the confirm-registration flags set yields
     * submitRegistrationPin. Only the authentication-confirmation branch also forwards the
     * answer's registerDevice flag. With no flag set, the answer is logged and MessageException is
     * thrown to the caller.
     */
    private AuthEvent pinEvent(AuthSession authData, DevicePinAnswer pinAnswer) {
        if (pinAnswer.isRegistration()) {
            return authData.submitRegistrationPin(pinAnswer.getPin());
        } else if (pinAnswer.isConfirmRegistration()) {
            return authData.confirmRegistrationPin(pinAnswer.getPin());
        } else if (pinAnswer.isConfirmAuthentication()) {
            return authData.confirmAuthenticationPin(pinAnswer.getPin(), pinAnswer.isRegisterDevice());
        }
        log.warn(Messages.expected_registration_or_registration_confirmation_or_auth_confirmation()
                + pinAnswer.toString());
        throw new MessageException(Messages::expected_registration_or_registration_confirmation_or_auth_confirmation);
    }

    /**
     * Decodes a Base64 string into a ByteString. It is used for the registration public key, while
     * replyDeviceAuth calls the same decoder directly.
     */
    private static ByteString toByteString(String value) {
        return ByteString.copyFromBase64String(value);
    }
}
// CSON: IllegalCatch
