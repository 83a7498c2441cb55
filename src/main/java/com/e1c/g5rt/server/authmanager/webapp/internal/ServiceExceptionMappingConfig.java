/*
 * Maps auth manager and user manager exceptions to HTTP failure responses by registering them once
 * in the shared FailureMappingRegistry, after Spring has injected the registry. Each exception
 * class is registered either with a FailureMappings constant directly or with an AuthFailureMapper
 * wrapping one, so two exceptions with the same status can still go through different mappers.
 * User lookup and conflict errors, some second-factor errors and the confirmation send and
 * validation errors use the wrappers. The remaining classes map straight to 400, 401, 403 or 410.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal;

import com.e1c.g5rt.server.auth.oidc.InvalidOidcRequestException;
import com.e1c.g5rt.server.auth.oidc.OidcAuthenticationException;
import com.e1c.g5rt.server.authmanager.app.api.authentication.LockoutException;
import com.e1c.g5rt.server.authmanager.app.api.authentication.NotAuthenticatedException;
import com.e1c.g5rt.server.authmanager.app.api.authentication.ThrottleException;
import com.e1c.g5rt.server.authmanager.app.api.confirmation.ConfirmationSendException;
import com.e1c.g5rt.server.authmanager.app.api.confirmation.ConfirmationValidationException;
import com.e1c.g5rt.server.authmanager.domain.auth.InvalidAuthRequestException;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ConfirmationAttemptsException;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ConfirmationCodeException;
import com.e1c.g5rt.server.authmanager.domain.confirmation.ConfirmationRequestException;
import com.e1c.g5rt.server.authmanager.domain.registration.RegistrationException;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorChannelException;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorCodeFormatException;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorCodeRejectedException;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorDeliveryException;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorException;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorFailure;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorMethodException;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorStateException;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorUnavailableException;
import com.e1c.g5rt.server.authmanager.domain.secondfactor.SecondFactorVerificationException;
import com.e1c.g5rt.server.authmanager.webapp.internal.handlers.UserAccountActivationStartedEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.server.webflux.support.failures.mapping.FailureMappingRegistry;
import com.e1c.g5rt.server.webflux.support.failures.mapping.FailureMappings;
import com.e1c.g5rt.usermanager.api.UserAlreadyExistsException;
import com.e1c.g5rt.usermanager.api.UserListAlreadyExistsException;
import com.e1c.g5rt.usermanager.api.UserListNotFoundException;
import com.e1c.g5rt.usermanager.api.UserListValidationException;
import com.e1c.g5rt.usermanager.api.UserNotFoundException;
import com.e1c.g5rt.usermanager.api.UserValidationException;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Кастомный маппинг исключений
 */
@Component("AuthManager.AuthManagerServiceExceptionMapping")
public class ServiceExceptionMappingConfig implements InitializingBean {

    /**
     * Injected before afterPropertiesSet runs, so the registry is set by the time registration
     * starts.
     */
    @Autowired
    private FailureMappingRegistry exceptionMapper;

    /**
     * Spring calls this once, after field injection; registering here rather than in the
     * constructor is what guarantees that exceptionMapper is non-null.
     */
    @Override
    public void afterPropertiesSet() {
        // One wrapper per status, reused by every exception registered with that status; what the
        // wrapper adds over the bare constant lives in AuthFailureMapper.
        AuthFailureMapper m404 = new AuthFailureMapper(FailureMappings.NOT_FOUND);
        AuthFailureMapper m409 = new AuthFailureMapper(FailureMappings.CONFLICT);
        AuthFailureMapper m400 = new AuthFailureMapper(FailureMappings.BAD_REQUEST);
        AuthFailureMapper m503 = new AuthFailureMapper(FailureMappings.SERVICE_UNAVAILABLE);
        AuthFailureMapper m410 = new AuthFailureMapper(FailureMappings.GONE);

        // User and user-list errors: a missing user or list gives 404 and a duplicate gives 409
        // through the wrappers, while validation errors use the bare BAD_REQUEST mapping.
        exceptionMapper.register(UserNotFoundException.class, m404);
        exceptionMapper.register(UserAlreadyExistsException.class, m409);
        exceptionMapper.register(UserValidationException.class, FailureMappings.BAD_REQUEST);
        exceptionMapper.register(UserListNotFoundException.class, m404);
        exceptionMapper.register(UserListAlreadyExistsException.class, m409);
        exceptionMapper.register(UserListValidationException.class, FailureMappings.BAD_REQUEST);
        // Invalid OIDC requests and OIDC authentication failures both give a bare 400.
        exceptionMapper.register(InvalidOidcRequestException.class, FailureMappings.BAD_REQUEST);
        exceptionMapper.register(OidcAuthenticationException.class, FailureMappings.BAD_REQUEST);
        // Missing session data (registered below) maps to the same UNAUTHORIZED status, so clients
        // handle both alike.
        exceptionMapper.register(NotAuthenticatedException.class,
            FailureMappings.UNAUTHORIZED);

        // 2FA
        exceptionMapper.register(SecondFactorStateException.class, m410);
        // Together with SecondFactorStateException above, these share the 410 wrapper, whereas
        // rejected codes and failed verification further down use the bare GONE mapping.
        exceptionMapper.register(SecondFactorUnavailableException.class, m410);
        exceptionMapper.register(SecondFactorMethodException.class, m410);
        exceptionMapper.register(SecondFactorFailure.class, m410);

        // locked
        exceptionMapper.register(LockoutException.class, FailureMappings.BAD_REQUEST);

        // confirmation codes
        exceptionMapper.register(ConfirmationCodeException.class, FailureMappings.FORBIDDEN);
        // A wrong confirmation code and too many attempts both give 403.
        exceptionMapper.register(ConfirmationAttemptsException.class, FailureMappings.FORBIDDEN);

        // Invalid auth requests give 400, the same as lockout and throttling.
        exceptionMapper.register(InvalidAuthRequestException.class, FailureMappings.BAD_REQUEST);
        // throttling
        exceptionMapper.register(ThrottleException.class, FailureMappings.BAD_REQUEST);
        exceptionMapper.register(ConfirmationRequestException.class, FailureMappings.BAD_REQUEST);

        // A malformed code gives 400, while a rejected code or a failed verification gives 410.
        exceptionMapper.register(SecondFactorCodeFormatException.class, FailureMappings.BAD_REQUEST);
        exceptionMapper.register(SecondFactorCodeRejectedException.class, FailureMappings.GONE);
        exceptionMapper.register(SecondFactorVerificationException.class, FailureMappings.GONE);

        // second factor auth errors
        exceptionMapper.register(SecondFactorException.class, FailureMappings.FORBIDDEN);
        // Delivery and channel errors give 403, the same as SecondFactorException above.
        exceptionMapper.register(SecondFactorDeliveryException.class, FailureMappings.FORBIDDEN);
        exceptionMapper.register(SecondFactorChannelException.class, FailureMappings.FORBIDDEN);
        // registration
        exceptionMapper.register(RegistrationException.class, FailureMappings.BAD_REQUEST);

        // Failure to send a confirmation gives 503 and invalid confirmation input gives 400, both
        // through the wrappers.
        exceptionMapper.register(ConfirmationSendException.class, m503);
        exceptionMapper.register(ConfirmationValidationException.class, m400);
        exceptionMapper.register(AuthManagerSessionContext.SessionDataMissingException.class,
            FailureMappings.UNAUTHORIZED);

        // Exception type declared inside a handler class; it gives a bare 400.
        exceptionMapper.register(UserAccountActivationStartedEventHandler.LocalizedMessageException.class,
            FailureMappings.BAD_REQUEST);
    }
}
