/*
 * Immutable JSON view of a contact email and telephone, written through the annotated getters
 * under those same names.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto;

import com.fasterxml.jackson.annotation.JsonGetter;

public final class ContactInfo {

  private final String email;
  private final String telephone;

  public ContactInfo(String email, String telephone) {
    this.email = email;
    this.telephone = telephone;
  }

  @JsonGetter("email")
  public String getEmail() {
    return email;
  }

  @JsonGetter("telephone")
  public String getTelephone() {
    return telephone;
  }
}
