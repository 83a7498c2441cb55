/*
 * Serves the OIDC token endpoint. It reads the form-encoded body and parses it, together with the
 * request headers, into an OidcRequest. It then passes that request to the authentication service
 * and returns only the resulting token as a JSON body. Before authenticating, an authorization
 * code of exactly 80 characters is split into the plain code and a user list id, and the id is
 * passed as the required factor list.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.controllers;

import com.e1c.g5rt.server.auth.oidc.OidcRequest;
import com.e1c.g5rt.server.auth.oidc.OidcRequestParser;
import com.e1c.g5rt.server.auth.oidc.OidcResponse;
import com.e1c.g5rt.server.authmanager.app.api.authentication.AuthenticationService;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.TokenResponse;
import com.e1c.g5rt.usermanager.api.IUserManagerUserListLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Controller("AuthManager.TokenEndpointController")
@Deprecated
public final class TokenEndpointController {

  private final IUserManagerUserListLocator userListLocator;
  private final AuthenticationService authenticationService;
  private final Scheduler scheduler;

  @Autowired
  public TokenEndpointController(
      IUserManagerUserListLocator userListLocator,
      AuthenticationService authenticationService,
      Scheduler scheduler) {
    this.userListLocator = userListLocator;
    this.authenticationService = authenticationService;
    this.scheduler = scheduler;
  }

  @ResponseBody
  @RequestMapping(path = "/auth/oidc/token", method = RequestMethod.POST, consumes = "application/x-www-form-urlencoded")
  public Mono<TokenResponse> exchangeToken(ServerWebExchange exchange) {
    // getFormData completes without blocking, and publishOn moves the parsing and the authenticate
    // call in map onto the injected scheduler.
    return exchange.getFormData()
        .publishOn(scheduler)
        .map(params -> buildToken(params, exchange.getRequest().getHeaders()));
  }

  private TokenResponse buildToken(MultiValueMap<String, String> params, HttpHeaders headers) {
    OidcRequest oidcRequest = OidcRequestParser.parse(params, headers);

    // The list stays empty unless the code has the combined form, so ordinary codes reach
    // authenticate with an empty list.
    List<UUID> requiredFactorListId = new ArrayList<>();

    // An 80-character code carries a 44-character code followed by a user list id
    if (oidcRequest.getCode().length() == 80) {
      // The tail after index 44 is 80 minus 44 = 36 characters, the length of a canonical UUID
      // string. UUID.fromString throws IllegalArgumentException if the tail is not one, which
      // fails the request.
      requiredFactorListId.add(UUID.fromString(oidcRequest.getCode().substring(44)));
      // The rebuilt request carries the code cut to its first 44 characters. The builder sets only
      // grant type, redirect URI, code, client id and client secret.
      oidcRequest = new OidcRequest.OidcRequestBuilder()
          .grantType(oidcRequest.getGrantType())
          .redirectUri(oidcRequest.getRedirectUri())
          .code(oidcRequest.getCode().substring(0, 44))
          .clientId(oidcRequest.getClientId())
          .clientSecret(oidcRequest.getClientSecret())
          .build();
    }

    OidcResponse response = authenticationService.authenticate(oidcRequest, requiredFactorListId);
    return new TokenResponse(response.getToken());
  }

}
