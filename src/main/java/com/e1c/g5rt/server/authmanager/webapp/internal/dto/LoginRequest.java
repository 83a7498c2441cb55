/*
 * Incoming JSON holding only a login, built through the public creator. Unknown properties are
 * ignored, and a missing login gives null.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class LoginRequest {

  private final String login;

  @JsonCreator
  public LoginRequest(@JsonProperty("login") String login) {
    this.login = login;
  }

  public String getLogin() {
    return login;
  }
}
