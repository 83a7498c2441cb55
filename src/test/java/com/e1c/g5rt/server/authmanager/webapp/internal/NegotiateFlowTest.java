/*
 * Drives Active Directory sign-in through the Negotiate HTTP exchange. A session allowing AD is
 * sent on with /auth/login/ad. GET /auth/negotiate is then answered with an Authorization header
 * whose token is a base64-encoded principal text. /auth/negotiate/continue next redirects to the
 * client or to a second-factor page, and claims exchanges the resulting code and decodes the
 * id_token payload as JSON.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.test.web.reactive.server.EntityExchangeResult;

/**
 * Active Directory sign-in by Negotiate: /auth/login/ad, the Negotiate challenges and tokens of
 * /auth/negotiate, and /auth/negotiate/continue back to the client.
 */
class NegotiateFlowTest extends FlowTest {

    /**
     * A user list that the tests allow only Active Directory on.
     */
    private static final UUID AD_ONLY = UUID.fromString("55555555-5555-4555-8555-555555555555");
    /**
     * Kept as a String because it is compared with the decoded JSON "sub" claim.
     */
    private static final String IVANOV = "a0000000-0000-4000-8000-000000000001";

    @Test
    void loginAdRedirectsToNegotiate() {
        Browser browser = new Browser();
        // LOCAL and AD entries are joined with a comma into one allowed-authentications array.
        browser.start(List.of(MAIN), local(false) + "," + entry("ACTIVE_DIRECTORY", "ad1", false), "");
        assertThat(location(browser.post("/auth/login/ad", null))).isEqualTo(BASE + "/auth/negotiate");
    }

    @Test
    void continueRedirectsToClientWithCode() {
        Browser browser = adSession(false);
        negotiate(browser, "ivanov@EXAMPLE");
        String target = location(browser.get("/auth/negotiate/continue"));
        assertThat(target).startsWith(CLIENT + "?code=").endsWith("&state=s1");
        assertThat(claims(query(target, "code"))).containsEntry("sub", IVANOV);
    }

    @Test
    void loginAdRefusedWithoutActiveDirectoryList() {
        Browser browser = new Browser();
        browser.start(List.of(CLOSED), local(false), "");
        var refused = browser.post("/auth/login/ad", null);
        assertThat(refused.getStatus().value()).isEqualTo(400);
        // The refusal carries a localized message in its JSON body.
        assertThat(body(refused)).contains("\"localizedMessage\":\"Служба каталогов недоступна.\"");
    }

    @Test
    void activeDirectoryOnlySessionGoesStraightToNegotiate() {
        // With AD as the only allowed method, the authorize step itself redirects to negotiate,
        // with no login page.
        var redirect = new Browser().start(List.of(AD_ONLY), entry("ACTIVE_DIRECTORY", "ad1", false), "");
        assertThat(location(redirect)).isEqualTo(BASE + "/auth/negotiate");
    }

    @Test
    void negotiateAsksForTokenAndAnswersContinuationWithChallenge() {
        Browser browser = adSession(false);
        // Without an Authorization header the answer is 401 with a bare Negotiate challenge.
        var ask = browser.get("/auth/negotiate");
        assertThat(ask.getStatus().value()).isEqualTo(401);
        assertThat(ask.getResponseHeaders().get("WWW-Authenticate")).containsExactly("Negotiate");

        // A token reading continue:round1 gets another 401, now with a base64 challenge after
        // Negotiate.
        var challenge = negotiate(browser, "continue:round1");
        assertThat(challenge.getStatus().value()).isEqualTo(401);
        assertThat(challenge.getResponseHeaders().getFirst("WWW-Authenticate")).matches("Negotiate [A-Za-z0-9+/=]+");
    }

    @Test
    void unknownAccountGetsNewUserFoundAgainNextTime() {
        // The random name makes sure the account doesn't exist yet. The first sign-in creates a
        // user in MAIN under a new subject, and the second must return that same subject.
        String name = "ad" + UUID.randomUUID().toString().substring(0, 8);
        Map<String, Object> first = signInAs(name);
        assertThat(first.get("sub")).isNotEqualTo(IVANOV);
        assertThat(first).containsEntry("name", name).containsEntry("user_list_id", MAIN.toString());
        assertThat(signInAs(name)).containsEntry("sub", first.get("sub"));
    }

    @Test
    void secondFactorRequiredForActiveDirectoryRunsBeforeCode(CapturedOutput output) {
        Browser browser = adSession(true);
        negotiate(browser, "ivanov@EXAMPLE");
        // The SMS code is read from output by the known user's telephone and submitted like a
        // LOCAL second factor.
        assertThat(location(browser.get("/auth/negotiate/continue"))).isEqualTo(BASE + "/auth/2fa/sms");
        String code = lastCode(output, "+79990000001");
        String target = location(browser.post("/auth/2fa/code", "{\"secondFactorCode\":\"" + code + "\"}"));
        assertThat(claims(query(target, "code"))).containsEntry("sub", IVANOV);
    }

    /** A session on the main list allowing LOCAL and Active Directory ad1, sent on by /auth/login/ad. */
    private Browser adSession(boolean secondFactor) {
        Browser browser = new Browser();
        browser.start(List.of(MAIN), local(false) + "," + entry("ACTIVE_DIRECTORY", "ad1", secondFactor), "");
        // The redirect to /auth/negotiate is not followed here; tests send that request
        // themselves.
        browser.post("/auth/login/ad", null);
        return browser;
    }

    private static EntityExchangeResult<byte[]> negotiate(Browser browser, String principal) {
        // The principal text is UTF-8 then base64, e.g. "a" becomes "YQ==".
        return browser.get("/auth/negotiate", "Authorization", "Negotiate "
                + Base64.getEncoder().encodeToString(principal.getBytes(StandardCharsets.UTF_8)));
    }

    private Map<String, Object> signInAs(String name) {
        Browser browser = adSession(false);
        negotiate(browser, name + "@EXAMPLE");
        return claims(query(location(browser.get("/auth/negotiate/continue")), "code"));
    }

    /** The id_token claims the code is exchanged for. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> claims(String code) {
        Map<?, ?> tokens = exchange(code).expectStatus().isOk().expectBody(Map.class).returnResult().getResponseBody();
        // An id_token has three dot-separated parts; index 1 is the payload, in URL-safe base64.
        String payload = ((String) tokens.get("id_token")).split("\\.")[1];
        try {
            return new ObjectMapper().readValue(Base64.getUrlDecoder().decode(payload), Map.class);
        } catch (IOException e) {
            // Rethrown unchecked so callers need not declare IOException.
            throw new IllegalStateException(e);
        }
    }
}
