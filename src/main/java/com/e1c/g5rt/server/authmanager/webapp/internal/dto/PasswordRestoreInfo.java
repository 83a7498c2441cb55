/*
 * Immutable JSON reply stating whether the password can be restored. It also carries a
 * LoginEventFactory under the name loginIdentity, and both values are written through the
 * annotated getters.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto;

import com.e1c.g5rt.server.authmanager.domain.login.LoginEventFactory;
import com.fasterxml.jackson.annotation.JsonGetter;

public final class PasswordRestoreInfo {

  private final boolean canRestorePassword;
  private final LoginEventFactory loginIdentity;

  public PasswordRestoreInfo(boolean canRestorePassword, LoginEventFactory loginIdentity) {
    this.canRestorePassword = canRestorePassword;
    this.loginIdentity = loginIdentity;
  }

  @JsonGetter("canRestorePassword")
  public boolean getCanRestorePassword() {
    return canRestorePassword;
  }

  @JsonGetter("loginIdentity")
  public LoginEventFactory getLoginIdentity() {
    return loginIdentity;
  }
}
