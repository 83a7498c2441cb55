package com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain;

import com.e1c.g5rt.server.authmanager.cas.response.CasErrorCode;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public final class CasErrorCodeDeserializer extends JsonDeserializer<CasErrorCode> {

    /**
     * Unlike the login deserializers, this passes null or empty text straight to fromCode without
     * filtering. A numeric code arrives as its text.
     */
    public CasErrorCode readCode(JsonParser jsonParser, DeserializationContext ctx) throws IOException {
        String source = jsonParser.getValueAsString();
        return CasErrorCode.fromCode(source);
    }

    @Override
    public CasErrorCode deserialize(JsonParser jsonParser, DeserializationContext ctx) throws IOException {
        return readCode(jsonParser, ctx);
    }
}
