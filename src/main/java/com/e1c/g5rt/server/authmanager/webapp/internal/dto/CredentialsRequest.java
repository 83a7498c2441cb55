/*
 * Incoming JSON carrying a login plus an optional password, email and telephone. Jackson builds it
 * through the private creator and ignores unknown properties. Each optional field is null when it
 * is absent from the body.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto;

import com.e1c.annotations.Nullable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class CredentialsRequest {

  /**
   * No check is made here, so a body without login also yields null.
   */
  private final String login;
  @Nullable
  private final String password;
  @Nullable
  private final String email;
  @Nullable
  private final String telephone;

  @JsonCreator
  private CredentialsRequest(
      @JsonProperty("login") String login,
      @JsonProperty("password") @Nullable String password,
      @JsonProperty("email") @Nullable String email,
      @JsonProperty("telephone") @Nullable String telephone) {
    this.login = login;
    this.password = password;
    this.email = email;
    this.telephone = telephone;
  }

  public String getLogin() {
    return login;
  }

  @Nullable
  public String getPassword() {
    return password;
  }

  @Nullable
  public String getEmail() {
    return email;
  }

  @Nullable
  public String getTelephone() {
    return telephone;
  }
}
