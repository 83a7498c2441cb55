/*
 * Writes an EmailAddress as a bare JSON string of its value() rather than as an object, mirroring
 * LoginIdDeserializer.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain;

import com.e1c.g5rt.server.authmanager.domain.login.EmailAddress;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public final class LoginIdSerializer extends StdSerializer<EmailAddress> {
    public LoginIdSerializer() {
        // The class given here becomes handledType(), which the addSerializer call in
        // AuthManagerJsonModule uses as the registration key.
        super(EmailAddress.class);
    }

    /**
     * Writes value() as a JSON string, which must be text that LoginIdDeserializer can read back
     * through of.
     */
    public void writeLoginId(EmailAddress emailAddress, JsonGenerator jgen, SerializerProvider provider)
            throws IOException {
        // Jackson usually writes nulls itself without calling the serializer, so this branch
        // mainly serves direct calls to writeLoginId.
        if (emailAddress == null) {
            jgen.writeNull();
        } else {
            jgen.writeString(emailAddress.value());
        }
    }

    @Override
    public void serialize(EmailAddress emailAddress, JsonGenerator jgen, SerializerProvider provider)
            throws IOException {
        writeLoginId(emailAddress, jgen, provider);
    }
}
