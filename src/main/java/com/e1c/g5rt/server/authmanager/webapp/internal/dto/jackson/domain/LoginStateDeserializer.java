/*
 * Turns a JSON scalar into a PhoneNumber through PhoneNumber.of, and is registered for that type
 * in AuthManagerJsonModule.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain;

import com.e1c.g5rt.server.authmanager.domain.login.PhoneNumber;
import com.e1c.g5rt.utils.common.G5Strings;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;

import java.io.IOException;

public final class LoginStateDeserializer extends StdScalarDeserializer<PhoneNumber> {
    public LoginStateDeserializer() {
        super(PhoneNumber.class);
    }

    public PhoneNumber readLoginState(JsonParser jsonParser, DeserializationContext ctx) throws IOException {
        // getValueAsString renders non-string scalars as text, so a JSON number such as 123
        // reaches PhoneNumber.of as the text "123".
        final String source = jsonParser.getValueAsString();
        // Null or empty text yields null rather than a PhoneNumber, so of never receives an empty
        // string.
        if (G5Strings.isNullOrEmpty(source)) {
            return null;
        }
        return PhoneNumber.of(source);
    }

    /**
     * Jackson normally turns a JSON null token into null on its own, so this delegation runs for
     * non-null values.
     */
    @Override
    public PhoneNumber deserialize(JsonParser jsonParser, DeserializationContext ctx) throws IOException {
        return readLoginState(jsonParser, ctx);
    }
}
