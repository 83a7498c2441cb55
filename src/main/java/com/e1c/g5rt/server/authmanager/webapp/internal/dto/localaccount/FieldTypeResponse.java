/*
 * Returns one contact method to the client as a JSON object whose only property, fieldType, comes
 * from the getter.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto.localaccount;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class FieldTypeResponse {
    private final ContactMethod fieldType;

    public FieldTypeResponse(ContactMethod fieldType) {
        this.fieldType = fieldType;
    }

    @JsonProperty("fieldType")
    public ContactMethod getFieldType() {
        return fieldType;
    }
}
