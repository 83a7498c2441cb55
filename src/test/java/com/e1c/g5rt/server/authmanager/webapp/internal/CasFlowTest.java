/*
 * Exercises CAS sign-in over HTTP. A session chooses CAS, and /auth/cas renders a page whose url=
 * target is the CAS login. Following that target with a user parameter gives a redirect back, and
 * the answer to that redirect leads to a second-factor page, the client or the internal login
 * form. The helpers pull the target URL out of the page with a regex, exchange the client code for
 * tokens and decode the ID token's payload to inspect its claims.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.system.CapturedOutput;

/**
 * CAS sign-in through the CAS server stand-in: start, ticket check, user lookup or registration,
 * second factor, fallbacks to the internal login form, and logout.
 */
class CasFlowTest extends FlowTest {

    /**
     * List id for a session that is offered only CAS.
     */
    private static final UUID CAS_ONLY = UUID.fromString("33333333-3333-4333-8333-333333333333");
    /**
     * Body for /auth/login/cas choosing the MAIN list and the service cas1.
     */
    private static final String CAS_LOGIN = "{\"userListId\":\"" + MAIN + "\",\"serviceId\":\"cas1\"}";

    /**
     * cas1 is allowed for MAIN but not for CLOSED: CLOSED answers 400 with a localized message,
     * while MAIN redirects to /auth/cas.
     */
    @Test
    void loginCasRedirectsToCasOnlyForAllowedList() {
        var browser = new Browser();
        browser.start(List.of(MAIN), local(false) + "," + entry("CAS", "cas1", false), "");
        var refused = browser.post("/auth/login/cas", "{\"userListId\":\"" + CLOSED + "\",\"serviceId\":\"cas1\"}");
        assertThat(refused.getStatus().value()).isEqualTo(400);
        assertThat(body(refused)).contains("\"localizedMessage\":\"Аутентификация по протоколу CAS недоступна.\"");
        assertThat(location(browser.post("/auth/login/cas", CAS_LOGIN))).isEqualTo(BASE + "/auth/cas");
    }

    @Test
    void casOnlySessionGoesStraightToCas() {
        var started = new Browser().start(List.of(CAS_ONLY), entry("CAS", "cas1", false), "");
        assertThat(location(started)).isEqualTo(BASE + "/auth/cas");
    }

    /**
     * With the second factor on, completion is refused with SECOND_FACTOR until the SMS code is
     * entered. The token's sub is the known account that ivanov maps to.
     */
    @Test
    void linkedAccountSignsInAfterSecondFactor(CapturedOutput output) {
        var browser = casSession(true);
        var checked = browser.get(casLoginUrl(browser) + "&user=ivanov");
        var back = browser.get(location(checked));
        assertThat(location(back)).isEqualTo(BASE + "/auth/2fa/sms");
        assertThat(body(browser.post("/auth/complete", null))).contains("SECOND_FACTOR");
        var done = browser.post("/auth/2fa/code", "{\"secondFactorCode\":\"" + lastCode(output, "+79990000001") + "\"}");
        assertThat(location(done)).startsWith(CLIENT + "?code=").endsWith("&state=s1");
        assertThat(claims(query(location(done), "code"))).contains("\"sub\":\"a0000000-0000-4000-8000-000000000001\"");
    }

    @Test
    void unknownAccountIsRegisteredOnceAndFoundNextTime() {
        // An 8-hex-character suffix from a random UUID gives a login that is new to the test
        // database, so the first sign-in has to register it.
        String name = "cas" + UUID.randomUUID().toString().substring(0, 8);
        String first = claims(query(signInByCas(name), "code"));
        assertThat(first).contains("\"name\":\"" + name + "\"", "\"user_list_id\":\"" + MAIN + "\"")
                .doesNotContain("a0000000-0000-4000-8000-000000000001");
        // The second sign-in with the same name must find the account registered by the first, so
        // the sub claims match.
        String again = claims(query(signInByCas(name), "code"));
        assertThat(sub(again)).isEqualTo(sub(first));
    }

    @Test
    void badTicketsLeaveCas() {
        var browser = casSession(false);
        // TGT-1 is rejected as malformed with 400, while ST-unknown, well formed but unknown,
        // sends the browser back to the login form with auth_error set.
        var malformed = browser.get("/auth/cas/public_check?ticket=TGT-1");
        assertThat(malformed.getStatus().value()).isEqualTo(400);
        assertThat(body(malformed)).contains("\"localizedMessage\":\"Некорректный CAS-тикет аутентификации\"");
        assertThat(location(browser.get("/auth/cas/public_check?ticket=ST-unknown")))
                .startsWith(BASE + "/auth/login?redirect_uri=").contains("auth_error=");
    }

    @Test
    void logoutGoesThroughCasLogout() {
        var browser = casSession(false);
        var back = browser.get(location(browser.get(casLoginUrl(browser) + "&user=ivanov")));
        String idToken = idToken(query(location(back), "code"));
        // Logout with the ID token goes through /auth/cas/logout, whose page points to the CAS
        // logout with this server's address as the service.
        var logout = browser.get("/auth/logout?id_token_hint=" + idToken + "&post_logout_redirect_uri=" + CLIENT);
        assertThat(location(logout)).isEqualTo(BASE + "/auth/cas/logout?post_logout_redirect_uri="
                + "http%3A%2F%2Fclient.example%2Fcb");
        var page = browser.get(location(logout));
        assertThat(redirectUri(page)).isEqualTo(BASE + "/cas-standin/logout?service="
                + "http%3A%2F%2Flocalhost%3A" + BASE.substring(BASE.lastIndexOf(':') + 1));
    }

    /**
     * Starts a MAIN session offering only cas1, with or without a second factor, and chooses CAS
     * on it.
     */
    private Browser casSession(boolean secondFactor) {
        var browser = new Browser();
        browser.start(List.of(MAIN), entry("CAS", "cas1", secondFactor), "");
        browser.post("/auth/login/cas", CAS_LOGIN);
        return browser;
    }

    /** The CAS login URL that /auth/cas sends the browser to. */
    private static String casLoginUrl(Browser browser) {
        return redirectUri(browser.get("/auth/cas"));
    }

    private static String redirectUri(org.springframework.test.web.reactive.server.EntityExchangeResult<byte[]> page) {
        // The page carries its target as url=... closed by a double quote, and the capture stops
        // before that quote.
        Matcher m = Pattern.compile("url=([^\"]+)\"").matcher(body(page));
        assertThat(m.find()).isTrue();
        return m.group(1);
    }

    /** CAS sign-in without a second factor; the redirect to the client. */
    private String signInByCas(String user) {
        var browser = casSession(false);
        // Follows the CAS login URL as the given user, then the redirect back; the last location
        // is the client redirect with the code.
        return location(browser.get(location(browser.get(casLoginUrl(browser) + "&user=" + user))));
    }

    private String idToken(String code) {
        Map<?, ?> tokens = exchange(code).expectStatus().isOk().expectBody(Map.class).returnResult().getResponseBody();
        return (String) tokens.get("id_token");
    }

    private String claims(String code) {
        // The ID token is a JWT, so its second dot-separated part is the base64url payload,
        // decoded here to the claims JSON text.
        return new String(Base64.getUrlDecoder().decode(idToken(code).split("\\.")[1]), StandardCharsets.UTF_8);
    }

    private static String sub(String claims) {
        Matcher m = Pattern.compile("\"sub\":\"([^\"]+)\"").matcher(claims);
        // Returns null when the claims carry no sub.
        return m.find() ? m.group(1) : null;
    }
}
