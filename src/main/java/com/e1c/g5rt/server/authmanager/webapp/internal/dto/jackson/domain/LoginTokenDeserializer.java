/*
 * Turns a JSON scalar into a LoginName through LoginName.of, and is registered for that type in
 * AuthManagerJsonModule.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain;

import com.e1c.g5rt.server.authmanager.domain.login.LoginName;
import com.e1c.g5rt.utils.common.G5Strings;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;

import java.io.IOException;

public final class LoginTokenDeserializer extends StdScalarDeserializer<LoginName> {
    public LoginTokenDeserializer() {
        super(LoginName.class);
    }

    public LoginName readLoginToken(JsonParser jsonParser, DeserializationContext ctx) throws IOException {
        // A string token is taken as is, and a number or boolean comes back as its text, so true
        // would reach LoginName.of as "true".
        final String source = jsonParser.getValueAsString();
        // Null or empty text yields null rather than a LoginName, so of never receives an empty
        // string.
        if (G5Strings.isNullOrEmpty(source)) {
            return null;
        }
        return LoginName.of(source);
    }

    /**
     * A JSON null token is usually resolved to null by Jackson before this is reached, so the
     * delegation sees non-null values.
     */
    @Override
    public LoginName deserialize(JsonParser jsonParser, DeserializationContext ctx) throws IOException {
        return readLoginToken(jsonParser, ctx);
    }
}
