/*
 * Registers, as a Spring component, a Jackson module that writes and reads four login value types
 * as plain JSON strings and binds the CAS response classes through annotation mix-ins. The mix-ins
 * nest: serviceResponse holds a result, whose authenticationFailure or authenticationSuccess key
 * holds the failure or success body.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson;

import com.e1c.g5rt.server.authmanager.cas.response.CasAuthenticationFailure;
import com.e1c.g5rt.server.authmanager.cas.response.CasAuthenticationSuccess;
import com.e1c.g5rt.server.authmanager.cas.response.CasResponse;
import com.e1c.g5rt.server.authmanager.cas.response.CasServiceResponse;
import com.e1c.g5rt.server.authmanager.domain.login.EmailAddress;
import com.e1c.g5rt.server.authmanager.domain.login.LoginEventFactory;
import com.e1c.g5rt.server.authmanager.domain.login.LoginName;
import com.e1c.g5rt.server.authmanager.domain.login.PhoneNumber;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain.CasAuthenticationResult;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain.CasFailureBody;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain.CasServiceResponseEnvelope;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain.CasSuccessBody;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain.LoginIdDeserializer;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain.LoginIdSerializer;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain.LoginSessionDeserializer;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain.LoginSessionSerializer;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain.LoginStateDeserializer;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain.LoginStateSerializer;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain.LoginTokenDeserializer;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain.LoginTokenSerializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import org.springframework.stereotype.Component;

/**
 * The explicit bean name is the one to use when looking this component up by name.
 */
@Component("AuthManager.JsonModule")
public final class AuthManagerJsonModule extends SimpleModule {

    public AuthManagerJsonModule() {
        super("AuthManagerJsonModule");

        // addSerializer takes each serializer's handled type from the class given to its
        // StdSerializer constructor, so no class argument is needed here.
        addSerializer(new LoginTokenSerializer());
        addSerializer(new LoginStateSerializer());
        addSerializer(new LoginIdSerializer());
        addSerializer(new LoginSessionSerializer());

        // Deserializers are keyed by the class given here, which must be the type each one
        // returns. LoginTokenDeserializer yields LoginName, LoginStateDeserializer yields
        // PhoneNumber, LoginIdDeserializer yields EmailAddress and LoginSessionDeserializer yields
        // LoginEventFactory.
        addDeserializer(LoginName.class, new LoginTokenDeserializer());
        addDeserializer(PhoneNumber.class, new LoginStateDeserializer());
        addDeserializer(EmailAddress.class, new LoginIdDeserializer());
        addDeserializer(LoginEventFactory.class, new LoginSessionDeserializer());

        // Jackson applies each mix-in's annotations, including its @JsonCreator constructor, to
        // the members of the first class that have matching signatures. The mix-in classes
        // themselves are not instantiated for this.
        setMixInAnnotation(CasResponse.class, CasServiceResponseEnvelope.class);
        setMixInAnnotation(CasServiceResponse.class, CasAuthenticationResult.class);
        setMixInAnnotation(CasAuthenticationFailure.class, CasFailureBody.class);
        setMixInAnnotation(CasAuthenticationSuccess.class, CasSuccessBody.class);
    }
}
