/*
 * Writes a LoginName as a bare JSON string of its value() instead of an object, mirroring
 * LoginTokenDeserializer.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain;

import com.e1c.g5rt.server.authmanager.domain.login.LoginName;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public final class LoginTokenSerializer extends StdSerializer<LoginName> {
    public LoginTokenSerializer() {
        // The class passed here is returned by handledType(), which AuthManagerJsonModule's
        // addSerializer uses as the registration key.
        super(LoginName.class);
    }

    /**
     * Writes value() as a JSON string, which must be text that LoginTokenDeserializer can read back
     * through of.
     */
    public void writeLoginToken(LoginName loginName, JsonGenerator jgen, SerializerProvider provider)
            throws IOException {
        // Jackson normally writes a null itself without calling the serializer, so this branch is
        // mainly reached through direct calls to writeLoginToken.
        if (loginName == null) {
            jgen.writeNull();
        } else {
            jgen.writeString(loginName.value());
        }
    }

    @Override
    public void serialize(LoginName loginName, JsonGenerator jgen, SerializerProvider provider)
            throws IOException {
        writeLoginToken(loginName, jgen, provider);
    }
}
