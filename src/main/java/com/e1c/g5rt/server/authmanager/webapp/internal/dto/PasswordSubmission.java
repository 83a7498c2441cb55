/*
 * Incoming JSON with a password and an optional flag to register the device, built through the
 * private creator with unknown properties ignored.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto;

import com.e1c.g5.rt.http.errors.BadRequestException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class PasswordSubmission {

  private final String password;
  private final boolean registerDevice;

  @JsonCreator
  private PasswordSubmission(
      @JsonProperty("password") String password,
      @JsonProperty("registerDevice") Boolean registerDevice) {
    this.password = password;
    // A missing or null registerDevice becomes false.
    this.registerDevice = Boolean.TRUE.equals(registerDevice);
  }

  public String getPassword() {
    return password;
  }

  public boolean isRegisterDevice() {
    return registerDevice;
  }

  /**
   * Throws BadRequestException when the password is null and otherwise returns this, so callers
   * can chain it right after deserialization.
   */
  public PasswordSubmission requirePassword() {
    if (password == null) {
      throw new BadRequestException("Пароль должен быть задан");
    }
    return this;
  }
}
