/*
 * JSON shape stating whether a password is required and which contact fields apply. Each field has
 * an optional value and a confirmation flag. The @JsonCreator constructor and the @JsonGetter
 * methods use the same property names, so one class both reads and writes this shape.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.localaccount.ContactMethod;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthOptions {

  private final boolean passwordRequired;
  private final FieldOption[] fields;

  @JsonCreator
  public AuthOptions(
      @JsonProperty("passwordRequired") boolean passwordRequired,
      @JsonProperty("fields") FieldOption[] fields) {
    this.passwordRequired = passwordRequired;
    // The array is stored and returned by reference, so callers share it with this object.
    this.fields = fields;
  }

  @JsonGetter("passwordRequired")
  public boolean getPasswordRequired() {
    return passwordRequired;
  }

  @JsonGetter("fields")
  public FieldOption[] getFields() {
    return fields;
  }

  public static class FieldOption {

    private final ContactMethod fieldType;
    @Nullable
    private final String value;
    private final boolean needConfirm;

    @JsonCreator
    public FieldOption(
        @JsonProperty("field") ContactMethod fieldType,
        @JsonProperty("value") @Nullable String value,
        @JsonProperty("needConfirm") boolean needConfirm) {
      this.fieldType = fieldType;
      this.value = value;
      this.needConfirm = needConfirm;
    }

    @JsonGetter("field")
    public ContactMethod getFieldType() {
      return fieldType;
    }

    @JsonGetter("value")
    @Nullable
    public String getValue() {
      return value;
    }

    @JsonGetter("needConfirm")
    public boolean getNeedConfirm() {
      return needConfirm;
    }
  }
}
