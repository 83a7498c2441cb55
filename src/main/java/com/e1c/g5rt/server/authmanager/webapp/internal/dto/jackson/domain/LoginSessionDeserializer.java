/*
 * Turns a JSON scalar into a LoginEventFactory through LoginEventFactory.create, and is registered
 * for that type in AuthManagerJsonModule.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain;

import com.e1c.g5rt.server.authmanager.domain.login.LoginEventFactory;
import com.e1c.g5rt.utils.common.G5Strings;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;

import java.io.IOException;

public final class LoginSessionDeserializer extends StdScalarDeserializer<LoginEventFactory> {
    public LoginSessionDeserializer() {
        // The class passed here is what this deserializer reports as its handled type.
        super(LoginEventFactory.class);
    }

    public LoginEventFactory readLoginSession(JsonParser jsonParser, DeserializationContext ctx) throws IOException {
        // Non-string scalars arrive as text too, so a JSON number 7 would be passed to create as
        // "7".
        final String source = jsonParser.getValueAsString();
        // Null or empty text yields null rather than a LoginEventFactory, so create never receives an
        // empty string.
        if (G5Strings.isNullOrEmpty(source)) {
            return null;
        }
        return LoginEventFactory.create(source);
    }

    /**
     * A JSON null token is normally mapped to null by Jackson itself, so this runs only for
     * non-null values.
     */
    @Override
    public LoginEventFactory deserialize(JsonParser jsonParser, DeserializationContext ctx) throws IOException {
        return readLoginSession(jsonParser, ctx);
    }
}
