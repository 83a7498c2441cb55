package com.e1c.g5rt.server.authmanager.domain.session;

import com.e1c.g5rt.server.auth.oidc.InvalidOidcRequestException;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest2;
import com.e1c.g5rt.server.auth.oidc.OidcResponseType;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.auth.AuthMethod;
import com.e1c.g5rt.server.authmanager.domain.registration.RegistrationInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.web.util.UriComponentsBuilder;

/**
 * The data of one auth process: the session's settings and request, the user, the first factor
 * passed and whether the second one is. Immutable; changed only through auth steps.
 */
public final class SessionData implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final SessionRequest request;
    private final OidcAuthRequest2 baseRequest;
    private UserKey userKey;
    /** The account registered in this process. */
    private UserKey registeredUser;
    private OidcAuthRequest2 authRequest;
    private AuthMethod authMethod;
    private boolean secondFactorCompleted;

    private SessionData(SessionRequest request, OidcAuthRequest2 baseRequest) {
        this.request = request;
        this.baseRequest = baseRequest;
    }

    /**
     * Fresh process data for a session request. Its OIDC request, read again from the
     * parameters, restarts the process from "/auth/oidc"; a request that is not a valid code
     * request gives none.
     */
    public static SessionData of(SessionRequest sessionRequest) {
        var params = sessionRequest.oidcParams();
        OidcAuthRequest2 base = null;
        if (OidcResponseType.fromParameters(params) == OidcResponseType.CODE) {
            var uri = UriComponentsBuilder.fromPath("/auth/oidc").queryParams(params).build().encode().toUri();
            try {
                base = OidcAuthRequest2.of(OidcAuthRequest.parse(params, uri, OidcResponseType.CODE),
                        sessionRequest.configuration().defaultUserListId());
            } catch (InvalidOidcRequestException e) {
                base = null;
            }
        }
        return new SessionData(sessionRequest, base);
    }

    /**
     * The user of the process, or null while none is known.
     */
    public UserKey getUserKey() {
        return userKey;
    }

    /**
     * The request naming the user who passed the first factor; before that, the session's request.
     */
    public OidcAuthRequest2 oidcAuthRequest() {
        return authRequest != null ? authRequest : baseRequest;
    }

    public AuthMethod authMethod() {
        return authMethod;
    }

    public SecondFactorInfo getSecondFactorInfo() {
        return new SecondFactorInfo(authMethod);
    }

    public boolean isSecondFactorCompleted() {
        return secondFactorCompleted;
    }

    /**
     * Whether the client asked to keep the sign-in ("remember_me=true").
     */
    public boolean isRememberMe() {
        return "true".equalsIgnoreCase(request.oidcParams().getFirst("remember_me"));
    }

    /**
     * The sign-in methods the client application allows.
     */
    public AuthSettings authSettings() {
        return new AuthSettings(request.configuration().allowedAuthentications().stream()
                .map(a -> new SessionAuthEntry(a.serviceType(), a.serviceId(),
                        Boolean.TRUE.equals(a.secondFactorRequired())))
                .collect(Collectors.toList()));
    }

    /**
     * Self-registration puts new accounts into the session's default user list.
     */
    public RegistrationInfo getCurrentRegistration() {
        return new RegistrationInfo(request.configuration().defaultUserListId());
    }

    public SessionData withUserKey(UserKey key) {
        SessionData next = copy();
        next.userKey = key;
        return next;
    }

    /**
     * The process's user is the account it has just registered.
     */
    public SessionData withRegisteredUser(UserKey key) {
        SessionData next = withUserKey(key);
        next.registeredUser = key;
        return next;
    }

    /**
     * Whether the process's user is the account registered in this process.
     */
    public boolean isUserRegistered() {
        return userKey != null && userKey.equals(registeredUser);
    }

    /**
     * Records a passed first factor: the request naming the user (completed by the session's
     * request when it has none) and the method. The second factor is then still to pass.
     */
    public SessionData withFirstFactor(OidcAuthRequest2 userRequest, AuthMethod method) {
        SessionData next = copy();
        next.authRequest = userRequest.request() == null && baseRequest != null
                ? baseRequest.withUser(userRequest) : userRequest;
        next.authMethod = method;
        next.secondFactorCompleted = false;
        if (userRequest.userId() != null && userRequest.userListId() != null) {
            next.userKey = UserKey.of(userRequest.userId(), userRequest.userListId());
        }
        return next;
    }

    public SessionData withSecondFactorCompleted() {
        SessionData next = copy();
        next.secondFactorCompleted = true;
        return next;
    }

    /**
     * Keeps the first factor passed only when the process's user is one of the given users. The
     * user stays, so the process can still finish for it (after a password change, say).
     */
    public SessionData withUserMappings(Set<UserKey> userKeys) {
        if (userKey == null || userKeys.contains(userKey)) {
            return this;
        }
        SessionData next = copy();
        next.authRequest = null;
        next.authMethod = null;
        next.secondFactorCompleted = false;
        return next;
    }

    /**
     * The data stay as they are: a required password change is known from the user's account, and
     * the caller sends the browser to the password page.
     */
    public SessionData requirePasswordChange() {
        return this;
    }

    /**
     * Starts the process over for its user: nothing passed, nothing pending.
     */
    public SessionData reset() {
        SessionData next = new SessionData(request, baseRequest);
        next.userKey = userKey;
        return next;
    }

    private SessionData copy() {
        try {
            return (SessionData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first factor method of the process.
     */
    public static final class SecondFactorInfo {

        private final AuthMethod method;

        private SecondFactorInfo(AuthMethod method) {
            this.method = method;
        }

        public AuthMethod getMethod() {
            return method;
        }
    }

    /**
     * The sign-in methods a client application allows.
     */
    public record AuthSettings(List<SessionAuthEntry> entries) {
    }
}
