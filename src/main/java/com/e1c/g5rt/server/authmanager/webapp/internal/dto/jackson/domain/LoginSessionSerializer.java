/*
 * Writes a LoginEventFactory as a bare JSON string taken from its toString(), mirroring
 * LoginSessionDeserializer.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain;

import com.e1c.g5rt.server.authmanager.domain.login.LoginEventFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public final class LoginSessionSerializer extends StdSerializer<LoginEventFactory> {
    public LoginSessionSerializer() {
        // The class given here becomes handledType(), the key under which the addSerializer call
        // in AuthManagerJsonModule registers this serializer.
        super(LoginEventFactory.class);
    }

    /**
     * Writes toString rather than value(), and that text must be something LoginSessionDeserializer can
     * read back through create.
     */
    public void writeLoginSession(LoginEventFactory session, JsonGenerator jgen, SerializerProvider provider)
            throws IOException {
        // Jackson usually writes nulls without calling serializers, so this branch mainly serves
        // direct calls to writeLoginSession.
        if (session == null) {
            jgen.writeNull();
        } else {
            jgen.writeString(session.toString());
        }
    }

    @Override
    public void serialize(LoginEventFactory session, JsonGenerator jgen, SerializerProvider provider)
            throws IOException {
        writeLoginSession(session, jgen, provider);
    }
}
