/*
 * Incoming JSON pairing a contact field type with a code, built by Jackson through the private
 * creator. Either value is null when it is absent from the body.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto;

import com.e1c.g5rt.server.authmanager.webapp.internal.dto.localaccount.ContactMethod;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class FieldCodeDto {

  private final ContactMethod fieldType;
  private final String code;

  @JsonCreator
  private FieldCodeDto(
      @JsonProperty("fieldType") ContactMethod fieldType,
      @JsonProperty("code") String code) {
    this.fieldType = fieldType;
    this.code = code;
  }

  public ContactMethod getFieldType() {
    return fieldType;
  }

  public String getCode() {
    return code;
  }
}
