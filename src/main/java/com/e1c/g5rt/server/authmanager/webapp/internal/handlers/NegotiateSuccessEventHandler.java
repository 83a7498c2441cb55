/*
 * Handles a successful negotiate step by turning the event's identity into a user-bound OIDC auth
 * request. handleNegotiate looks up a user for the identity as an ACTIVE_DIRECTORY account within
 * the session's allowed user lists, and links the account when a user is found. buildOidcRequest
 * then reuses the same account type and lookup result: it adds a found user's ids, or creates a
 * user first. The finished request is recorded in the session's auth data, and the browser gets a
 * redirect page. Both services are field-injected, so Spring must populate them before handle is
 * called.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.handlers;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.variant.shared.identity.IIdentity;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest2;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequestBuilder;
import com.e1c.g5rt.server.authmanager.app.internal.useridentity.UserIdentityService;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.negotiate.NegotiateEvent;
import com.e1c.g5rt.server.authmanager.webapp.internal.DomainEventHandler;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.HttpResponseBase;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.TemplateResponse;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContext;
import com.e1c.g5rt.server.templates.TemplateParam;
import com.e1c.g5rt.usermanager.api.AccountServiceType;
import com.e1c.g5rt.usermanager.api.IAccountServiceType;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;
import com.google.common.collect.ImmutableList;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AuthManager.NegotiateSuccessEventHandler")
public final class NegotiateSuccessEventHandler implements DomainEventHandler {

    @Autowired
    private IUserManagerFacade userManagerFacade;

    @Autowired
    private UserIdentityService userIdentityService;

    public NegotiateSuccessEventHandler() {
    }

    @Override
    public HttpResponseBase handle(AuthManagerSessionContext context, AuthEvent event) {
        // The cast assumes the bus routes only NegotiateEvent to this handler; any other AuthEvent
        // subtype fails here with ClassCastException.
        return handleNegotiate(context, (NegotiateEvent) event);
    }

    public HttpResponseBase handleNegotiate(AuthManagerSessionContext context, NegotiateEvent event) {
        final IIdentity identity = event.identity();

        // The account type is built for each call. Its serviceId() reads
        // identity.accountsService() every time it is asked, rather than copying the value once.
        IAccountServiceType type = new IAccountServiceType() {
            @Override
            public AccountServiceType serviceType() {
                return AccountServiceType.ACTIVE_DIRECTORY;
            }

            @Nullable
            @Override
            public String serviceId() {
                return identity.accountsService();
            }
        };

        // The search is restricted to the allowed user list ids in the session's auth data, so a
        // matching user outside those lists counts as not found and leads to creation below.
        Optional<IUser> optionalIUser = userManagerFacade.userLocator().findByAccount(identity.name(), type, context.getAuthData().getAllowedUserListIds());
        // Only a user found by the lookup is linked here, with null as the third argument; a user
        // created in buildOidcRequest goes through createUser instead.
        optionalIUser.ifPresent(iUser -> userIdentityService.linkAccount(type, iUser, null));

        OidcAuthRequest2 authRequest = buildOidcRequest(context, identity, type, optionalIUser)
                .build();

        // negotiateSucceeded turns the built request into an event, and applying it stores that
        // event in the session before the response leaves.
        context.applyEvent(context.getAuthData().negotiateSucceeded(authRequest));
        // The response is the redirect.html template with REDIRECT_URI set to /negotiate/continue,
        // so the next request arrives at that path.
        return new TemplateResponse("redirect.html", ImmutableList.of(new TemplateParam("REDIRECT_URI", "/negotiate/continue")));
    }

    private OidcAuthRequestBuilder buildOidcRequest(AuthManagerSessionContext context, IIdentity identity,
                                                    IAccountServiceType type, Optional<IUser> optionalIUser) {
        // The builder starts from the identity alone; user id, user list id and user name are
        // added only when a user is known.
        OidcAuthRequestBuilder builder = OidcAuthRequestBuilder.forIdentity(identity);
        if (optionalIUser.isPresent()) {
            IUser iUser = optionalIUser.get();
            return builder.userId(iUser.id())
                    .userListId(iUser.userList().id())
                    .userName(iUser.name());
        } else {
            // No user matched, so one is created using the identity name for both name arguments.
            // If creation yields nothing, the builder keeps only what forIdentity set and has no
            // user id.
            Optional<IUser> createdUser = userIdentityService.createUser(
                    type,
                    context.getAuthData().getAllowedUserListIds(),
                    identity.name(),
                    identity.name(),
                    null);
            if (createdUser.isPresent()) {
                IUser iUser = createdUser.get();
                builder = builder.userId(iUser.id())
                        .userListId(iUser.userList().id())
                        .userName(iUser.name());
            }
            return builder;
        }
    }
}
