/*
 * Holds the single contact method named in a JSON request body under fieldType, built only by
 * Jackson through the private creator.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto.localaccount;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class FieldTypeRequest {
    private final ContactMethod fieldType;

    /**
     * fieldType is not required, so an absent property leaves it null; a present value has to
     * match a ContactMethod constant name.
     */
    @JsonCreator
    private FieldTypeRequest(
            @JsonProperty("fieldType") ContactMethod fieldType
    ) {
        this.fieldType = fieldType;
    }


    public ContactMethod getFieldType() {
        return fieldType;
    }
}
