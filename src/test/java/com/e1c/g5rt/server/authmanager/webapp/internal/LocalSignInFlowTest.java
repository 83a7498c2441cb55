/*
 * Drives the LOCAL method end to end and checks each step by the redirect, status or body it
 * returns. Server state is checked two ways: the principal is read straight from the session store
 * through the autowired WebSessionManager, and the id_token signature is verified with the public
 * key from AuthSettings. A code can be exchanged only once, so a test that needs two exchanges
 * signs in twice. Each test builds its own Browser objects, so no session is shared between tests.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.e1c.g5rt.appengine.core.variant.shared.identity.UserId;
import com.e1c.g5rt.appengine.core.variant.shared.identity.UserPrincipal;
import com.e1c.g5rt.server.authmanager.app.api.settings.AuthSettings;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.reactive.server.EntityExchangeResult;
import org.springframework.web.server.session.DefaultWebSessionManager;
import org.springframework.web.server.session.WebSessionManager;

/**
 * Local sign-in through the OIDC code flow: authorize, login name, password, token, logout and
 * the auth page.
 */
class LocalSignInFlowTest extends FlowTest {

    /**
     * Subject expected in the id_token and in the session principal after the known login signs in
     * to MAIN.
     */
    private static final UUID IVANOV = UUID.fromString("a0000000-0000-4000-8000-000000000001");
    /**
     * Password-step redirect with CLIENT URL-encoded; other expected redirects append parameters
     * to it.
     */
    private static final String TO_PASSWORD = BASE + "/auth/login/password?redirect_uri=http%3A%2F%2Fclient.example%2Fcb";

    /**
     * Supplies the OIDC public key that claims uses to check the token signature.
     */
    @Autowired
    private AuthSettings settings;

    /**
     * Cast to DefaultWebSessionManager in principal to reach the session store.
     */
    @Autowired
    private WebSessionManager sessions;

    /**
     * A login_hint skips the login page, and force_login=true leads to it with the flag kept. An
     * unsupported response_type=token gets a plain 200 with neither redirect nor body.
     */
    @Test
    void authorizeFollowsLoginHintForceLoginAndResponseType() {
        assertThat(location(new Browser().start(List.of(MAIN), local(false), "&login_hint=ivanov")))
                .isEqualTo(TO_PASSWORD);
        assertThat(location(new Browser().start(List.of(MAIN), local(false), "&force_login=true")))
                .isEqualTo(BASE + "/auth/login?redirect_uri=http%3A%2F%2Fclient.example%2Fcb&force_login=true");
        var unsupported = new Browser().get("/auth/oidc?response_type=token&client_id=app&redirect_uri=" + CLIENT
                + "&state=s1&app_token=" + token(List.of(MAIN), local(false)));
        assertThat(unsupported.getStatus().value()).isEqualTo(200);
        assertThat(location(unsupported)).isNull();
        assertThat(body(unsupported)).isEmpty();
    }

    /**
     * MAIN reports registration, AD, a CAS service cas1 tied to MAIN, and ESIA. CLOSED is compared
     * as a whole string, so any added field breaks the test.
     */
    @Test
    void capabilitiesComeFromTheSessionsUserLists() {
        var main = new Browser();
        main.start(List.of(MAIN), local(false), "");
        assertThat(body(main.get("/auth/login/capabilities"))).contains("\"canRegister\":true",
                "\"localAuth\":true", "\"adAuth\":true", "{\"serviceType\":\"CAS\",\"services\":[{\"userListId\":\""
                        + MAIN + "\",\"serviceId\":\"cas1\"}]}", "\"serviceType\":\"ESIA\"");
        var closed = new Browser();
        closed.start(List.of(CLOSED), local(false), "");
        assertThat(body(closed.get("/auth/login/capabilities")))
                .isEqualTo("{\"canRegister\":false,\"localAuth\":true,\"adAuth\":false,\"externalAuth\":[]}");
    }

    /**
     * A device_id on the authorize request makes the password redirect also carry
     * registerDevice=true.
     */
    @Test
    void knownUserIsFoundByLogin() {
        var browser = new Browser();
        browser.start(List.of(MAIN), local(false), "");
        assertThat(location(browser.post("/auth/login", "{\"login\":\"ivanov\"}"))).isEqualTo(TO_PASSWORD);
        var device = new Browser();
        device.start(List.of(MAIN), local(false), "&device_id=new-device");
        assertThat(location(device.post("/auth/login", "{\"login\":\"ivanov\"}")))
                .isEqualTo(TO_PASSWORD + "&registerDevice=true");
    }

    /**
     * An unknown login still reaches the password page, with the typed value passed on encoded, a
     * space becoming %20.
     */
    @Test
    void unknownUserGoesToPasswordWithTypedLogin() {
        var browser = new Browser();
        browser.start(List.of(MAIN), local(false), "");
        assertThat(location(browser.post("/auth/login", "{\"login\":\"no such\"}")))
                .isEqualTo(TO_PASSWORD + "&login=no%20such");
    }

    @Test
    void passwordSendsBackToClientWithCodeAndSetsPrincipal() {
        var browser = new Browser();
        // The session id comes from the cookie the first step sets, so principal can read that
        // session later.
        String session = browser.start(List.of(MAIN), local(false), "").getResponseCookies().getFirst("SESSION")
                .getValue();
        browser.post("/auth/login", "{\"login\":\"ivanov\"}");
        // After only the login step there is no principal attribute, so principal returns its
        // "none" default.
        assertThat(principal(session)).isEqualTo("none");
        String back = location(browser.post("/auth/login/password", "{\"password\":\"" + PASSWORD + "\"}"));
        assertThat(back).startsWith(CLIENT + "?code=");
        assertThat(query(back, "state")).isEqualTo("s1");
        assertThat(principal(session)).isEqualTo(new UserPrincipal(new UserId(MAIN, IVANOV), "ivanov", "ivanov"));
    }

    /**
     * The login is unknown, so every password is wrong. A missing password is refused first.
     * Attempts 1 to 4 each report a one-second wait, and the fifth reports lockout; every answer
     * is 400.
     */
    @Test
    void wrongPasswordThrottlesThenLocksOutAndMissingPasswordIsRefused() {
        var browser = new Browser();
        browser.start(List.of(MAIN), local(false), "");
        browser.post("/auth/login", "{\"login\":\"nobody\"}");
        var missing = browser.post("/auth/login/password", "{}");
        assertThat(missing.getStatus().value()).isEqualTo(400);
        for (int i = 1; i < 5; i++) {
            var wrong = browser.post("/auth/login/password", "{\"password\":\"wrong\"}");
            assertThat(wrong.getStatus().value()).isEqualTo(400);
            assertThat(body(wrong)).contains("\"message\":\"Wrong login or password; try again in 1 s\"");
        }
        var locked = browser.post("/auth/login/password", "{\"password\":\"wrong\"}");
        assertThat(locked.getStatus().value()).isEqualTo(400);
        assertThat(body(locked)).contains("after too many failed sign-in attempts");
    }

    /**
     * Three out-of-order requests get 400 with distinct messages: a login step without a login, a
     * password before any login, and a password after /auth/restart has dropped the chosen user.
     */
    @Test
    void missingLoginAndPasswordOutOfTurnAnswerBadRequest() {
        var browser = new Browser();
        browser.start(List.of(MAIN), local(false), "");
        String password = "{\"password\":\"" + PASSWORD + "\"}";
        var noLogin = browser.post("/auth/login", "{}");
        var passwordFirst = browser.post("/auth/login/password", password);
        browser.post("/auth/login", "{\"login\":\"ivanov\"}");
        browser.get("/auth/restart");
        var afterRestart = browser.post("/auth/login/password", password);
        assertThat(List.of(noLogin, passwordFirst, afterRestart)).allSatisfy(r -> assertThat(r.getStatus().value())
                .isEqualTo(400));
        assertThat(body(noLogin)).contains("\"message\":\"No login was given\"");
        assertThat(body(passwordFirst)).contains("\"message\":\"A login must be given before the password\"");
        assertThat(body(afterRestart)).contains("\"message\":\"The auth process has no user\"");
    }

    /**
     * claims uses the code once, so the second exchange of the same code fails with an errorId, as
     * does an unknown code.
     */
    @Test
    void tokenIsSignedIdTokenOfTheUserAndCodeIsSingleUse() {
        String code = query(location(new Browser().signIn("ivanov", PASSWORD)), "code");
        Claims claims = claims(code);
        assertThat(claims.getSubject()).isEqualTo(IVANOV.toString());
        assertThat(claims.get("user_list_id")).isEqualTo(MAIN.toString());
        assertThat(claims.get("name")).isEqualTo("ivanov");
        assertThat(claims.get("nonce")).isEqualTo("n1");
        assertThat(claims.getAudience()).containsExactly("app");
        exchange(code).expectStatus().isBadRequest().expectBody().jsonPath("$.errorId").isNotEmpty();
        exchange("unknown-code").expectStatus().isBadRequest().expectBody().jsonPath("$.errorId").isNotEmpty();
    }

    /**
     * A plain code has 44 characters, and appending a list id asks for that list. MAIN matches the
     * sign-in list and passes, while CLOSED is refused. The second sign-in supplies a fresh code
     * because the first one was used.
     */
    @Test
    void longCodeCarriesTheRequiredUserList() {
        String code = query(location(new Browser().signIn("ivanov", PASSWORD)), "code");
        assertThat(code).hasSize(44);
        assertThat(claims(code + MAIN).get("user_list_id")).isEqualTo(MAIN.toString());
        String other = query(location(new Browser().signIn("ivanov", PASSWORD)), "code");
        exchange(other + CLOSED).expectStatus().isBadRequest().expectBody().jsonPath("$.errorId").isNotEmpty();
    }

    /**
     * Starting with login_hint sends the flow straight to the password step, so no login post is
     * made.
     */
    @Test
    void logoutReturnsWithLoginHintOrStraightBackWithoutSessionToClientAddressesOnly() {
        var browser = new Browser();
        String session = browser.start(List.of(MAIN), local(false), "&login_hint=ivanov").getResponseCookies()
                .getFirst("SESSION").getValue();
        String code = query(location(browser.post("/auth/login/password", "{\"password\":\"" + PASSWORD + "\"}")),
                "code");
        String idToken = idToken(code);
        String logout = "/auth/logout?id_token_hint=" + idToken + "&post_logout_redirect_uri=";
        // With a live session, the redirect keeps the client query, appends that session's
        // login_hint and removes the principal.
        assertThat(location(browser.get(logout + "http%3A%2F%2Fclient.example%2Fout%3Fx%3D1")))
                .isEqualTo("http://client.example/out?x=1&login_hint=ivanov");
        assertThat(principal(session)).isEqualTo("none");
        // A browser with no session is sent straight back without login_hint, and a redirect to
        // another host is refused with 400.
        assertThat(location(new Browser().get(logout + "http%3A%2F%2Fclient.example%2Fout")))
                .isEqualTo("http://client.example/out");
        assertThat(new Browser().get(logout + "http%3A%2F%2Fother.example%2Fout").getStatus().value()).isEqualTo(400);
    }

    /**
     * Before sign-in, the auth page is rendered and names BASE + "/auth". After sign-in, a
     * same-origin redirect_uri is followed. A CLIENT redirect_uri is not followed; the bundled
     * page is served instead.
     */
    @Test
    void authPageRedirectsBackOnlyWhenFinishedAndSameOrigin() {
        var browser = new Browser();
        browser.start(List.of(MAIN), local(false), "");
        assertThat(body(browser.get("/auth?redirect_uri=/auth/x"))).contains(BASE + "/auth\"");
        browser.post("/auth/login", "{\"login\":\"ivanov\"}");
        browser.post("/auth/login/password", "{\"password\":\"" + PASSWORD + "\"}");
        assertThat(location(browser.get("/auth?redirect_uri=" + BASE + "/auth/x"))).isEqualTo(BASE + "/auth/x");
        var foreign = browser.get("/auth/page?redirect_uri=" + CLIENT);
        assertThat(foreign.getStatus().value()).isEqualTo(200);
        assertThat(body(foreign)).contains(BASE + "/static/auth/bundled");
    }

    @Test
    void restartGoesBackToTheAuthorizeRequest() {
        var browser = new Browser();
        browser.start(List.of(MAIN), local(false), "");
        browser.post("/auth/login", "{\"login\":\"ivanov\"}");
        // restart answers a relative authorize URL. Browser.get prefixes BASE, and without a
        // login_hint that request leads to the login page.
        String restart = location(browser.get("/auth/restart"));
        assertThat(restart).startsWith("/auth/oidc?response_type=code&client_id=app");
        assertThat(location(browser.get(restart)))
                .isEqualTo(BASE + "/auth/login?redirect_uri=http%3A%2F%2Fclient.example%2Fcb");
        // signIn runs on the same browser; restart afterwards answers the same client redirect the
        // password step gave.
        String back = location(browser.signIn("ivanov", PASSWORD));
        assertThat(location(browser.get("/auth/restart"))).isEqualTo(back);
    }

    /**
     * Reads the store directly instead of making a request; "none" stands for a missing principal
     * attribute, and block() yields null if the session is not in the store.
     */
    private Object principal(String sessionId) {
        return ((DefaultWebSessionManager) sessions).getSessionStore().retrieveSession(sessionId)
                .map(s -> s.getAttributes().getOrDefault("principal", "none")).block();
    }

    /**
     * Asserts 200, token type Bearer and the fixed access_token text, then returns the id_token;
     * each call uses up the code.
     */
    private String idToken(String code) {
        EntityExchangeResult<Map> result = exchange(code).expectStatus().isOk().expectBody(Map.class).returnResult();
        assertThat(result.getResponseBody()).containsEntry("token_type", "Bearer")
                .containsEntry("access_token", "Not implemented");
        return (String) result.getResponseBody().get("id_token");
    }

    /**
     * verifyWith makes parsing throw if the signature doesn't match the configured key, so a
     * passing test also proves the signer.
     */
    private Claims claims(String code) {
        return Jwts.parser().verifyWith(settings.getOidcSettings().publicKey()).build()
                .parseSignedClaims(idToken(code)).getPayload();
    }
}
