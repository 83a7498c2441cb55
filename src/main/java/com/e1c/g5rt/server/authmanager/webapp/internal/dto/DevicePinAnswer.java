/*
 * Incoming JSON with a device action, a PIN and an optional flag to register the device. Jackson
 * builds it through the private creator and ignores unknown properties. Four predicates test the
 * action, and REJECT_REGISTRATION matches none of them.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class DevicePinAnswer {

  private final DeviceAction action;
  private final String pin;
  private final boolean registerDevice;

  @JsonCreator
  private DevicePinAnswer(
      @JsonProperty("action") DeviceAction action,
      @JsonProperty("pin") String pin,
      @JsonProperty("registerDevice") Boolean registerDevice) {
    this.action = action;
    this.pin = pin;
    // Boolean.TRUE.equals turns a missing or null registerDevice into false, so the primitive
    // field always has a value.
    this.registerDevice = Boolean.TRUE.equals(registerDevice);
  }

  public boolean isSkip() {
    return action == DeviceAction.SKIP;
  }

  public boolean isRegistration() {
    return action == DeviceAction.REGISTRATION;
  }

  public boolean isConfirmRegistration() {
    return action == DeviceAction.CONFIRM_REGISTRATION;
  }

  public boolean isConfirmAuthentication() {
    return action == DeviceAction.CONFIRM_AUTHENTICATION;
  }

  public String getPin() {
    return pin;
  }

  public boolean isRegisterDevice() {
    return registerDevice;
  }

  @Override
  public String toString() {
    // The PIN is masked as '***', and a null PIN prints as null. registerDevice is not printed.
    return "DevicePinAnswer{" +
        "action=" + action +
        ", pin=" + (pin == null ? null : "'***'") +
        '}';
  }
}
