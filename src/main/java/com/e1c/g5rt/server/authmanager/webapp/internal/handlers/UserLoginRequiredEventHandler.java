/*
 * Decides where a user who must log in goes next. Without a pending auth error, a device login
 * whose device maps to a user becomes an AuthRequest that is applied to the session and dispatched
 * through the bus. Otherwise, when the login capabilities name a single service type and force
 * login is off, the browser goes to the CAS, ESIA or negotiate endpoint. All other cases reach
 * continueLogin. It either dispatches a hinted login for a known user or redirects to the /login
 * form, carrying the redirect URI, any auth error and force_login.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.g5rt.server.authmanager.domain.auth.AuthRequest;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.login.LoginEventFactory;
import com.e1c.g5rt.server.authmanager.domain.login.LoginHandler;
import com.e1c.g5rt.server.authmanager.domain.login.LoginRequiredEvent;
import com.e1c.g5rt.server.authmanager.domain.session.AuthSession;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventBus;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.RedirectResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.service.LoginCapabilities;
import com.e1c.g5rt.server.authmanager.webapp.internal.service.LoginCapabilitiesService;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.usermanager.api.AccountServiceType;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;
import com.e1c.g5rt.utils.common.G5Strings;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Event handler for login required.
 *
 * @see com.e1c.g5rt.server.authmanager.domain.login.LoginRequiredEvent
 */
@Component("AuthManager.UserLoginRequiredEventHandler")
public final class UserLoginRequiredEventHandler implements DomainEventHandler {

    private final IUserManagerFacade userManagerFacade;
    private final LoginCapabilitiesService serviceLookup;
    private final LoginHandler loginTypeResolver;
    private final DomainEventBus redirectResolver;

    @Autowired
    public UserLoginRequiredEventHandler(
            IUserManagerFacade userManagerFacade,
            LoginCapabilitiesService serviceLookup,
            LoginHandler loginTypeResolver,
            DomainEventBus redirectResolver) {
        this.userManagerFacade = userManagerFacade;
        this.serviceLookup = serviceLookup;
        this.loginTypeResolver = loginTypeResolver;
        this.redirectResolver = redirectResolver;
    }

    public HttpResponseBase handleLoginRequired(
            AuthManagerSessionContext context,
            LoginRequiredEvent loginEvent) {

        // A pending auth error skips device and SSO handling entirely. continueLogin then also
        // refuses the hint path, so the form is shown with the error.
        if (context.getAuthData().authError() == null) {

            if (loginEvent.isDeviceLogin()) {
                var login = loginEvent.loginHint();
                // A device login requires a device; checkState throws IllegalStateException when
                // it is null.
                Preconditions.checkState(loginEvent.device() != null);
                var deviceId = loginEvent.device().deviceId();
                var userContext = loginEvent.userContext();
                // When no user is found for the device, control falls through to the capability
                // check below instead of failing.
                var user = userManagerFacade.userLocator().findByDevice(deviceId, userContext);
                if (user.isPresent()) {
                    // An explicit login hint takes precedence; otherwise the account's own login
                    // is used.
                    if (login == null) {
                        login = user.get().localAccount().login();
                    }
                    // The request reuses the device and its token and limits the user lists to the
                    // single list that owns the found user; it is applied to the session before
                    // being dispatched.
                    var authRequest = new AuthRequest(
                            loginEvent.device(),
                            login,
                            loginEvent.device().deviceToken(),
                            true,
                            List.of(user.get().userList().id())
                    );
                    context.applyEvent(authRequest);
                    return redirectResolver.dispatch(context, authRequest);
                }
            }

            // Capabilities depend on the event's user context and on the application id of the
            // session's current auth request.
            var loginCapabilities = serviceLookup.resolveCapabilities(
                    loginEvent.userContext(), context.getAuthData().getAuthRequest().applicationId()
            );

            if (loginCapabilities.hasSingleServiceType()
                    // если было явно указание force_login,
                    // то не нужно перенаправлять на SSO
                    && !context.getAuthData().getAuthRequest().isForceLogin()) {
                var externalSSO = loginCapabilities.resolveAccountService();
                // LOCAL breaks out to continueLogin, just like a multi-service result; any type
                // not listed throws IllegalArgumentException.
                switch (externalSSO.serviceType()) {
                    case ESIA:
                    case CAS:
                    case ACTIVE_DIRECTORY:
                        return redirectToExternalService(context, externalSSO);
                    case LOCAL:
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported account service type");
                }
            }
        }

        return continueLogin(context, loginEvent);
    }

    private HttpResponseBase continueLogin(
            AuthManagerSessionContext context,
            LoginRequiredEvent loginEvent) {
        // Example: hint "user1" with a matching user and no auth error dispatches the login event
        // built from that hint; an unknown hint, or a pending error, shows the form instead.
        if (G5Strings.isNullOrEmpty(loginEvent.loginHint())) {
            return buildLoginRedirect(context.getAuthData());
        } else {
            var user = userManagerFacade.userLocator().findByLogin(loginEvent.loginHint(), loginEvent.userContext());
            if (!user.isEmpty() && context.getAuthData().authError() == null) {
                var authEvent = context.getAuthData().loginWithHint(
                        loginTypeResolver,
                        LoginEventFactory.create(loginEvent.loginHint())
                );
                context.applyEvent(authEvent);
                return redirectResolver.dispatch(context, authEvent);
            } else {
                // в противном случае показываем стандартный экран аутентификации
                return buildLoginRedirect(context.getAuthData());
            }
        }
    }

    private HttpResponseBase buildLoginRedirect(
            AuthSession authSession) {
        // The redirect URI and the error are passed as template variables, so the builder expands
        // and encodes them rather than splicing raw strings into the query.
        final var builder = UriComponentsBuilder.fromPath("/login")
                .queryParam("redirect_uri", "{redirectUri}");

        final Map<String, Object> uriVariables = new HashMap<>();
        uriVariables.put("redirectUri", authSession.redirectUri());

        // если возникла ошибка аутентификации, то
        // нужно явно указать ошибку на форме
        if (authSession.authError() != null) {
            builder.queryParam("auth_error", "{authError}");
            uriVariables.put("authError", authSession.authError());
        }

        // если задан параметр force_login, нужно заблокировать процесс перенаправления на SSO
        if (authSession.getAuthRequest().isForceLogin()) {
            builder.queryParam("force_login", "{forceLogin}");
            uriVariables.put("forceLogin", Boolean.TRUE);
        }

        // Example: with no error and no force login the result is /login carrying only
        // redirect_uri. An error adds auth_error, and force login then adds force_login=true, in
        // that order.
        return new RedirectResponse(builder.build(uriVariables).toASCIIString());
    }

    private HttpResponseBase redirectToExternalService(
            AuthManagerSessionContext context,
            LoginCapabilities.ResolvedAccountService accountService) {
        // CAS and ESIA first store the service id and user list id in their own session slot,
        // which their endpoint reads; Map.of throws NullPointerException if either value is null.
        // Active Directory stores nothing and redirects straight to /negotiate.
        if (accountService.serviceType() == AccountServiceType.CAS) {
            context.setCasAuthData(Map.of(
                    "service_id",
                    accountService.serviceId(),
                    "user_list_id",
                    accountService.getUserListId()
            ));
            return new RedirectResponse(
                    UriComponentsBuilder.fromPath("/cas").toUriString()
            );
        } else if (accountService.serviceType() == AccountServiceType.ESIA) {
            context.setEsiaAuthData(Map.of(
                    "service_id",
                    accountService.serviceId(),
                    "user_list_id",
                    accountService.getUserListId()
            ));
            return new RedirectResponse(
                    UriComponentsBuilder.fromPath("/esia").toUriString()
            );
        } else if (accountService.serviceType() == AccountServiceType.ACTIVE_DIRECTORY) {
            return new RedirectResponse(
                    UriComponentsBuilder.fromPath("/negotiate").toUriString()
            );
        } else {
            // Reached only for LOCAL or unknown types, which handleLoginRequired never passes
            // here.
            throw new IllegalArgumentException("Unable to redirect");
        }
    }

    @Override
    public HttpResponseBase handle(
            AuthManagerSessionContext context,
            AuthEvent event) {
        // Cast fails with ClassCastException for other event types.
        return handleLoginRequired(context, (LoginRequiredEvent) event);
    }
}
