/*
 * Tests account self-registration through the /auth/account endpoints on a LOCAL session for MAIN.
 * Results are proved by signing in with fresh browsers. New logins come from unique() so reruns
 * against the same store don't collide, and a taken login answers 409. The account steps act only
 * on the account created in the same session. /auth/complete returns the client URL in its body
 * with status 200 rather than as a redirect.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.system.CapturedOutput;

/**
 * Self-registration of a local account in the session's default user list: contact methods,
 * account creation, changes before completion, completion and sign-in of the new user.
 */
class RegistrationFlowTest extends FlowTest {

    /**
     * "reg" plus the first 10 hex digits of a UUID with dashes removed, e.g. "reg3f2a9c01bd".
     */
    private static String unique() {
        return "reg" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    private static String account(String login) {
        return "{\"login\":\"" + login + "\",\"password\":\"Start1234!\"}";
    }

    /**
     * A fresh browser with a LOCAL session on MAIN, the list that allows self-registration.
     */
    private Browser registering() {
        Browser browser = new Browser();
        browser.start(List.of(MAIN), local(false), "");
        return browser;
    }

    @Test
    void listsContactMethodsOfUserList() {
        var answer = registering().get("/auth/account");
        assertThat(answer.getStatus().value()).isEqualTo(200);
        // Compared exactly, so the order TELEPHONE then EMAIL is part of the answer.
        assertThat(body(answer)).isEqualTo("[\"TELEPHONE\",\"EMAIL\"]");
    }

    @Test
    void createsLocalAccountInUserManager() {
        String login = unique();
        // Nine zero-padded digits after "+79", e.g. 42 gives "+79000000042", so every value has
        // the same length.
        String telephone = "+79" + String.format("%09d", ThreadLocalRandom.current().nextInt(1_000_000_000));
        var created = registering().post("/auth/account", "{\"login\":\"" + login + "\",\"password\":\"Start1234!\","
                + "\"telephone\":\"" + telephone + "\",\"email\":\"" + login + "@example.com\"}");
        assertThat(created.getStatus().value()).isEqualTo(200);

        // Signing in with the telephone as the login shows that it was stored and identifies the
        // account.
        var signedIn = new Browser().signIn(telephone, "Start1234!");
        assertThat(query(location(signedIn), "code")).isNotBlank();
    }

    @Test
    void changesAndCompletesRegistrationThenSignsIn() {
        String login = unique();
        Browser browser = registering();
        browser.post("/auth/account", account(login));
        assertThat(browser.post("/auth/account/update", "{\"fieldType\":\"EMAIL\",\"value\":\"" + login
                + "@example.org\"}").getStatus().value()).isEqualTo(200);
        assertThat(browser.post("/auth/account/password", "{\"password\":\"N3wPass!\"}")
                .getStatus().value()).isEqualTo(200);
        assertThat(browser.post("/auth/account/complete", null).getStatus().value()).isEqualTo(200);

        // After account completion, /auth/complete answers 200 with the client URL as its body,
        // which query parses like a Location.
        var complete = browser.post("/auth/complete", null);
        assertThat(complete.getStatus().value()).isEqualTo(200);
        String code = query(body(complete), "code");
        assertThat(body(complete)).startsWith(CLIENT + "?code=").endsWith("&state=s1");
        exchange(code).expectStatus().isOk().expectBody().jsonPath("$.id_token").isNotEmpty();

        // The old password fails, and the new e-mail with the new password signs in, so both
        // changes were saved.
        var oldPassword = new Browser().signIn(login, "Start1234!");
        assertThat(oldPassword.getStatus().value()).isEqualTo(400);
        var signedIn = new Browser().signIn(login + "@example.org", "N3wPass!");
        assertThat(location(signedIn)).startsWith(CLIENT + "?code=");
    }

    @Test
    void registeredAccountConfirmsItsContactByCode(CapturedOutput output) {
        String login = registerWithConfirmedEmail(output);
        var restoring = new Browser();
        restoring.start(List.of(MAIN), local(false), "");
        restoring.post("/auth/login", "{\"login\":\"" + login + "\"}");
        // All but the first and last characters of the local part are masked: a 12-character login
        // gives one character, 10 stars, one character. The telephone given at registration is
        // shown as null.
        assertThat(body(restoring.get("/auth/login/password/restore/model")))
                .isEqualTo("{\"email\":\"" + login.charAt(0) + "*".repeat(login.length() - 2)
                        + login.charAt(login.length() - 1) + "@example.com\",\"telephone\":null}");
    }

    @Test
    void accountEndpointsChangeOnlyTheAccountRegisteredHere() {
        Browser browser = registering();
        // Typing an existing login doesn't let this session edit that account. Both changes answer
        // 400, and the account's own password still leads to its mail second factor.
        browser.post("/auth/login", "{\"login\":\"mailer\"}");
        assertThat(browser.post("/auth/account/password", "{\"password\":\"Evil1!\"}").getStatus().value())
                .isEqualTo(400);
        assertThat(browser.post("/auth/account/update", "{\"fieldType\":\"EMAIL\",\"value\":\"evil@example.com\"}")
                .getStatus().value()).isEqualTo(400);
        assertThat(location(new Browser().signIn("mailer", PASSWORD))).isEqualTo(BASE + "/auth/2fa/mail");
    }

    @Test
    void takenLoginAnswersConflict() {
        var taken = registering().post("/auth/account", account("ivanov"));
        assertThat(taken.getStatus().value()).isEqualTo(409);
    }

    @Test
    void listWithoutSelfRegistrationRefuses() {
        Browser browser = new Browser();
        browser.start(List.of(CLOSED), local(false), "");
        var refused = browser.post("/auth/account", account(unique()));
        assertThat(refused.getStatus().value()).isEqualTo(400);
        assertThat(body(refused)).contains("self-registration");
        assertThat(browser.get("/auth/account").getStatus().value()).isEqualTo(400);
    }

    @Test
    void bodyWithoutLoginAnswersBadRequest() {
        assertThat(registering().post("/auth/account", "{\"password\":\"Start1234!\"}").getStatus().value())
                .isEqualTo(400);
        // A null password gets a localized message, not just a status.
        var noPassword = registering().post("/auth/account", "{\"login\":\"" + unique() + "\",\"password\":null}");
        assertThat(body(noPassword)).contains("Пароль должен быть задан");
        Browser browser = registering();
        browser.post("/auth/account", account(unique()));
        // An empty body on the password change is refused even after an account was created in
        // this session.
        assertThat(browser.post("/auth/account/password", "{}").getStatus().value()).isEqualTo(400);
    }
}
