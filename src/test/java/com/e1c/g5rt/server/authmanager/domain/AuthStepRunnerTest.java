/*
 * Checks that AuthStepRunner.run, given a step whose apply throws, returns an outcome that holds
 * the very same SessionData instance and the thrown exception, with no result. One random UUID
 * serves as the list id in both the configuration and the user key, so the fixture's user belongs
 * to the configured list.
 */
package com.e1c.g5rt.server.authmanager.domain;

import static org.assertj.core.api.Assertions.assertThat;

import com.e1c.g5rt.server.authmanager.domain.configuration.AuthConfiguration;
import com.e1c.g5rt.server.authmanager.domain.session.SessionData;
import com.e1c.g5rt.server.authmanager.domain.session.SessionRequest;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.util.LinkedMultiValueMap;

/**
 * The rule every auth step rests on: a failing step changes no process data and hands its error
 * back.
 */
class AuthStepRunnerTest {

    private final UUID list = UUID.randomUUID();
    private final SessionData data = SessionData.of(SessionRequest.of(
            new AuthConfiguration(List.of(list), list, List.of()), new LinkedMultiValueMap<>()))
            .withUserKey(UserKey.of(UUID.randomUUID(), list));

    @Test
    void failingStepKeepsDataAndHandsBackError() {
        var error = new IllegalStateException("step failed");
        var outcome = AuthStepRunner.run(new AuthStep<SessionData, String>() {
            @Override
            public String result(UserKey userKey) {
                return "ok";
            }

            @Override
            public SessionData apply(String result, SessionData d) {
                // The failure is thrown from apply after result has already returned, so the test
                // covers a failure in the step's data-changing half.
                throw error;
            }
        }, data);

        assertThat(outcome.getData()).isSameAs(data);
        assertThat(outcome.getError()).isSameAs(error);
        // The result is null even though result() returned "ok", so the outcome keeps no partial
        // result of a failed step.
        assertThat(outcome.getResult()).isNull();
    }
}
