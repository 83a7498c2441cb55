/*
 * Writes a PhoneNumber as a bare JSON string of its value() instead of an object, mirroring
 * LoginStateDeserializer.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain;

import com.e1c.g5rt.server.authmanager.domain.login.PhoneNumber;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public final class LoginStateSerializer extends StdSerializer<PhoneNumber> {
    public LoginStateSerializer() {
        // This class becomes handledType(), which addSerializer in AuthManagerJsonModule reads to
        // know which type this serializer covers.
        super(PhoneNumber.class);
    }

    /**
     * Writes value() as a JSON string, which must be text that LoginStateDeserializer can read back
     * through of.
     */
    public void writeLoginState(PhoneNumber phoneNumber, JsonGenerator jgen, SerializerProvider provider)
            throws IOException {
        // Jackson normally emits nulls without invoking the serializer, so this branch matters
        // mostly when writeLoginState is called directly.
        if (phoneNumber == null) {
            jgen.writeNull();
        } else {
            jgen.writeString(phoneNumber.value());
        }
    }

    @Override
    public void serialize(PhoneNumber phoneNumber, JsonGenerator jgen, SerializerProvider provider)
            throws IOException {
        writeLoginState(phoneNumber, jgen, provider);
    }
}
