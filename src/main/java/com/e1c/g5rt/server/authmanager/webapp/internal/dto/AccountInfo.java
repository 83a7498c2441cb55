/*
 * Immutable JSON view of an account, holding a display name, a login and an active flag. Jackson
 * writes it through the annotated getters, so the flag appears as is_active rather than under the
 * getter's name.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto;

import com.e1c.g5rt.server.authmanager.domain.login.LoginName;
import com.fasterxml.jackson.annotation.JsonGetter;

public final class AccountInfo {

  private final String name;
  private final LoginName login;
  private final boolean active;

  public AccountInfo(String name, LoginName login, boolean active) {
    this.name = name;
    this.login = login;
    this.active = active;
  }

  @JsonGetter("name")
  public String getName() {
    return name;
  }

  @JsonGetter("login")
  public LoginName getLogin() {
    return login;
  }

  @JsonGetter("is_active")
  public boolean getActive() {
    return active;
  }
}
