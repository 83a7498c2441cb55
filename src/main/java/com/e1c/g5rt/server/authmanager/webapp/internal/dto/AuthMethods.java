/*
 * Immutable JSON description of the sign-in options on offer. It holds the canRegister, localAuth
 * and adAuth flags plus external services grouped by service type. Jackson writes everything
 * through the annotated getters, nesting each ExternalAuthGroup with its list of ExternalService
 * entries.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto;

import com.e1c.g5rt.usermanager.api.AccountServiceType;
import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;
import java.util.UUID;

public final class AuthMethods {

  private final boolean canRegister;
  private final boolean localAuth;
  private final boolean adAuth;
  private final List<ExternalAuthGroup> externalAuth;

  public AuthMethods(boolean canRegister, boolean localAuth, boolean adAuth, List<ExternalAuthGroup> externalAuth) {
    this.canRegister = canRegister;
    this.localAuth = localAuth;
    this.adAuth = adAuth;
    // The list is stored by reference, not copied, so later changes by the caller show up in the
    // serialized output.
    this.externalAuth = externalAuth;
  }

  @JsonGetter("canRegister")
  public boolean getCanRegister() {
    return canRegister;
  }

  @JsonGetter("adAuth")
  public boolean getAdAuth() {
    return adAuth;
  }

  @JsonGetter("localAuth")
  public boolean getLocalAuth() {
    return localAuth;
  }

  @JsonGetter("externalAuth")
  public List<ExternalAuthGroup> getExternalAuth() {
    return externalAuth;
  }

  /**
   * One element of externalAuth, holding a service type together with its list of services.
   */
  public static class ExternalAuthGroup {

    private final AccountServiceType serviceType;
    private final List<ExternalService> services;

    public ExternalAuthGroup(AccountServiceType serviceType, List<ExternalService> services) {
      this.serviceType = serviceType;
      this.services = services;
    }

    @JsonGetter("serviceType")
    public AccountServiceType getServiceType() {
      return serviceType;
    }

    @JsonGetter("services")
    public List<ExternalService> getServices() {
      return services;
    }

  }

  /**
   * Pairs a user list id with a service id, serialized under those same names.
   */
  public static class ExternalService {

    private final UUID userListId;
    private final String serviceId;

    public ExternalService(UUID userListId, String serviceId) {
      this.userListId = userListId;
      this.serviceId = serviceId;
    }

    @JsonGetter("userListId")
    public UUID getUserListId() {
      return userListId;
    }

    @JsonGetter("serviceId")
    public String getServiceId() {
      return serviceId;
    }
  }
}
