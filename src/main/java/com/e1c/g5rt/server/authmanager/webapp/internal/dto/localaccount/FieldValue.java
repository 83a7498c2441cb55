/*
 * Pairs a contact method with its value as read from a JSON body, for example fieldType EMAIL
 * together with the address in value.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto.localaccount;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class FieldValue {

    private final ContactMethod fieldType;
    private final String value;

    /**
     * Neither property is required, so either field is null when the body leaves it out.
     */
    @JsonCreator
    private FieldValue(
            @JsonProperty("fieldType") ContactMethod fieldType,
            @JsonProperty("value") String value) {
        this.fieldType = fieldType;
        this.value = value;
    }

    public ContactMethod getFieldType() {
        return fieldType;
    }

    public String getValue() {
        return value;
    }
}
