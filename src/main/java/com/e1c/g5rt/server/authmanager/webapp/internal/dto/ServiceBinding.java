/*
 * Incoming JSON naming a service by user list id and service id, built by Jackson through the
 * private creator. A userListId that is not a valid UUID string fails deserialization.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public final class ServiceBinding {

  private final UUID userListId;
  private final String serviceId;

  @JsonCreator
  private ServiceBinding(
      @JsonProperty("userListId") UUID userListId,
      @JsonProperty("serviceId") String serviceId) {
    this.userListId = userListId;
    this.serviceId = serviceId;
  }

  public UUID getUserListId() {
    return userListId;
  }

  public String getServiceId() {
    return serviceId;
  }

}
