/*
 * Actions a client can name in device answers, read from JSON by constant name.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto;

public enum DeviceAction {
  REGISTRATION,
  CONFIRM_REGISTRATION,
  CONFIRM_AUTHENTICATION,
  REJECT_REGISTRATION,
  SKIP
}
