/*
 * Turns a JSON scalar into an EmailAddress through EmailAddress.of, and is registered for that
 * type in AuthManagerJsonModule.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain;

import com.e1c.g5rt.server.authmanager.domain.login.EmailAddress;
import com.e1c.g5rt.utils.common.G5Strings;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;

import java.io.IOException;

public final class LoginIdDeserializer extends StdScalarDeserializer<EmailAddress> {
    public LoginIdDeserializer() {
        super(EmailAddress.class);
    }

    public EmailAddress readLoginId(JsonParser jsonParser, DeserializationContext ctx) throws IOException {
        // getValueAsString returns a string token as is and renders a number or boolean as text,
        // so a JSON 42 would reach EmailAddress.of as "42".
        final String source = jsonParser.getValueAsString();
        // Null or empty text yields null rather than an EmailAddress, so of never receives an empty
        // string.
        if (G5Strings.isNullOrEmpty(source)) {
            return null;
        }
        return EmailAddress.of(source);
    }

    /**
     * Jackson normally turns a JSON null token into null before any deserializer is called, so
     * this delegation runs for non-null values.
     */
    @Override
    public EmailAddress deserialize(JsonParser jsonParser, DeserializationContext ctx) throws IOException {
        return readLoginId(jsonParser, ctx);
    }
}
