/*
 * Implements the authorization-code exchange with in-memory state only. register stores a code's
 * record, and the token-side authenticate takes that record out once, checks it against the token
 * request and signs an id_token with the configured issuer and private key. Each successful
 * exchange adds the user key to issued and the redirect origin to clientOrigins, which the
 * id_token check and isClientAddress then consult. A code must be registered before it can be
 * exchanged, and all three collections are concurrent, so calls on different threads share them.
 */
package com.e1c.g5rt.server.authmanager.app.internal.authentication;

import com.e1c.g5rt.server.auth.oidc.OidcAuthenticationException;
import com.e1c.g5rt.server.auth.oidc.OidcRequest;
import com.e1c.g5rt.server.auth.oidc.OidcResponse;
import com.e1c.g5rt.server.authmanager.app.api.authentication.AuthenticationService;
import com.e1c.g5rt.server.authmanager.app.api.settings.AuthSettings;
import com.e1c.g5rt.server.authmanager.domain.UserKey;
import com.e1c.g5rt.server.authmanager.domain.auth.AuthRecord;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Keeps issued authorization codes in memory, exchanges each once for a signed id_token and
 * remembers the users that got one and the origins of the client redirects they were sent to.
 */
@Service("AuthManager.AuthenticationService")
public final class AuthenticationServiceImpl implements AuthenticationService {

    private static final String AUTHORIZATION_CODE = "authorization_code";

    private final Map<String, AuthRecord> records = new ConcurrentHashMap<>();
    private final Set<UserKey> issued = ConcurrentHashMap.newKeySet();
    private final Set<String> clientOrigins = ConcurrentHashMap.newKeySet();
    private final AuthSettings settings;
    private final ITimeService timeService;

    public AuthenticationServiceImpl(AuthSettings settings, ITimeService timeService) {
        this.settings = settings;
        this.timeService = timeService;
    }

    @Override
    public void register(String code, AuthRecord record) {
        records.put(code, record);
    }

    @Override
    public OidcResponse authenticate(OidcRequest request, List<UUID> requiredListIds) {
        if (!AUTHORIZATION_CODE.equals(request.getGrantType())) {
            throw new OidcAuthenticationException("Unsupported grant_type " + request.getGrantType());
        }
        // Using remove instead of get makes a code single use: of two concurrent exchanges of one
        // code, only one gets the record. The removal comes before the redirect_uri and client_id
        // checks, so a request that fails them still uses up the code.
        AuthRecord record = request.getCode() == null ? null : records.remove(request.getCode());
        if (record == null) {
            throw new OidcAuthenticationException("The authorization code is unknown or was already used");
        }
        var authRequest = record.request().request();
        if (authRequest == null || !Objects.equals(request.getRedirectUri(), authRequest.redirectUri())) {
            throw new OidcAuthenticationException("redirect_uri differs from the authorization request's");
        }
        if (!Objects.equals(request.getClientId(), authRequest.clientId())) {
            throw new OidcAuthenticationException("client_id differs from the authorization request's");
        }
        UserKey userKey = record.userKey();
        // For required lists A and B, a user of list C is refused before any token is signed, so
        // nothing is recorded for that user.
        if (!requiredListIds.isEmpty() && !requiredListIds.contains(userKey.getUserListId())) {
            throw new OidcAuthenticationException("The user is not in the required user list " + requiredListIds);
        }
        var oidc = settings.getOidcSettings();
        OidcResponse response = OidcResponse.create(record.request(), oidc.issuer(), oidc.privateKey(),
                timeService.now());
        issued.add(userKey);
        clientOrigins.add(origin(URI.create(authRequest.redirectUri())));
        return response;
    }

    @Override
    public boolean authenticate(OidcResponse response) {
        return issued.contains(UserKey.of(response.userId(), response.userListId()));
    }

    @Override
    public boolean isClientAddress(URI uri) {
        return clientOrigins.contains(origin(uri));
    }

    private static String origin(URI uri) {
        return (uri.getScheme() + "://" + uri.getRawAuthority()).toLowerCase(Locale.ROOT);
    }
}
