/*
 * Incoming JSON holding only a password, built through the public creator. Unknown properties are
 * ignored, and a missing password gives null.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class PasswordRequest {

  private final String password;

  @JsonCreator
  public PasswordRequest(@JsonProperty("password") String password) {
    this.password = password;
  }

  public String getPassword() {
    return password;
  }
}
