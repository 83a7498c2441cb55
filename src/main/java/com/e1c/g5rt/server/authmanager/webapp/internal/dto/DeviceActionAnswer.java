/*
 * Incoming JSON choosing a device action and a device auth type, built through the private creator
 * with unknown properties ignored. The predicates cover REGISTRATION, CONFIRM_AUTHENTICATION and
 * SKIP, so any other action makes all three return false.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto;

import com.e1c.g5rt.server.authmanager.domain.device.DeviceAuthType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class DeviceActionAnswer {

  private final DeviceAction action;
  private final DeviceAuthType type;

  @JsonCreator
  private DeviceActionAnswer(
      @JsonProperty("action") DeviceAction action,
      @JsonProperty("type") DeviceAuthType type) {
    this.action = action;
    this.type = type;
  }

  public boolean isRegistration() {
    return action == DeviceAction.REGISTRATION;
  }

  public boolean isConfirmAuthentication() {
    return action == DeviceAction.CONFIRM_AUTHENTICATION;
  }

  public boolean isSkip() {
    return action == DeviceAction.SKIP;
  }

  /**
   * Null when type is absent from the body.
   */
  public DeviceAuthType getType() {
    return type;
  }

  @Override
  public String toString() {
    return "DeviceActionAnswer{" +
        "action=" + action +
        ", deviceAuthType=" + type +
        '}';
  }
}
