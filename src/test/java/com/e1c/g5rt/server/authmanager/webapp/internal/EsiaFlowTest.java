/*
 * Tests ESIA sign-in over HTTP. A session offering ESIA chooses it, and GET /auth/esia returns a
 * page whose link is the authorization URI. Following that link with a user parameter redirects to
 * /auth/esia/code with a code and state, and that endpoint leads to the second factor, the client
 * or the internal login form. The error cases check the 400, 404 and 401 answers and their
 * localized messages.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.system.CapturedOutput;

/**
 * ESIA sign-in: /auth/login/esia, /auth/esia to the ESIA stand-in page, and /auth/esia/code back.
 */
class EsiaFlowTest extends FlowTest {

    /**
     * List id for a session that offers only ESIA.
     */
    private static final UUID ESIA_ONLY = UUID.fromString("44444444-4444-4444-8444-444444444444");
    /**
     * Captures the first href value, up to its closing quote.
     */
    private static final Pattern HREF = Pattern.compile("href=\"([^\"]+)\"");

    @Test
    void loginEsiaRefusesListTheSessionDoesNotAllow() {
        var browser = new Browser();
        browser.start(List.of(MAIN), local(false) + "," + entry("ESIA", "", false), "");
        var refused = browser.post("/auth/login/esia", "{\"userListId\":\"" + CLOSED + "\",\"serviceId\":\"\"}");
        assertThat(refused.getStatus().value()).isEqualTo(400);
        assertThat(body(refused)).contains(IMessageList.Messages.esia_not_available());
    }

    @Test
    void esiaOnlySessionGoesStraightToEsia() {
        var redirect = new Browser().start(List.of(ESIA_ONLY), entry("ESIA", "", false), "");
        assertThat(location(redirect)).isEqualTo(BASE + "/auth/esia");
    }

    /**
     * The session allows CLOSED, so /auth/login/esia redirects, but GET /auth/esia answers 404
     * because no ESIA service is enabled for that list.
     */
    @Test
    void esiaStartWithoutEnabledServiceAnswersNotFound() {
        var browser = new Browser();
        browser.start(List.of(MAIN, CLOSED), local(false) + "," + entry("ESIA", "", false), "");
        var redirect = browser.post("/auth/login/esia", "{\"userListId\":\"" + CLOSED + "\",\"serviceId\":\"\"}");
        assertThat(location(redirect)).isEqualTo(BASE + "/auth/esia");
        assertThat(browser.get("/auth/esia").getStatus().value()).isEqualTo(404);
    }

    @Test
    void esiaCodeSignsInAfterSecondFactor(CapturedOutput output) {
        var browser = esiaSession(true);
        var back = browser.get(authorizationUri(browser) + "&user=ivanov");
        assertThat(location(back)).startsWith(BASE + "/auth/esia/code?code=");
        var prompt = browser.get(location(back));
        assertThat(location(prompt)).isEqualTo(BASE + "/auth/2fa/sms");
        var done = browser.post("/auth/2fa/code",
                "{\"secondFactorCode\":\"" + lastCode(output, "+79990000001") + "\"}");
        assertThat(location(done)).startsWith(CLIENT + "?code=").endsWith("&state=s1");
        exchange(query(location(done), "code")).expectStatus().isOk()
                .expectBody().jsonPath("$.id_token").isNotEmpty();
    }

    /**
     * The state is taken from the authorization URI, so the state check passes and only the
     * unknown code fails. The browser is then sent to the login form with
     * auth_error=esia_authentication_failed.
     */
    @Test
    void unknownCodeSkipsEsiaToInternalLogin() {
        var browser = esiaSession(false);
        String state = query(authorizationUri(browser), "state");
        var skipped = browser.get("/auth/esia/code?code=unknown&state=" + state);
        assertThat(location(skipped)).startsWith(BASE + "/auth/login?redirect_uri=")
                .endsWith("&auth_error=esia_authentication_failed");
    }

    @Test
    void esiaErrorMissingCodeOrForeignStateAnswersUnauthorized() {
        var browser = esiaSession(false);
        authorizationUri(browser);
        var error = browser.get("/auth/esia/code?error=access_denied&error_description=cancelled&state=x");
        assertThat(error.getStatus().value()).isEqualTo(401);
        // The message appears JSON-escaped in the body, so its double quotes are escaped before
        // matching.
        assertThat(body(error)).contains(IMessageList.Messages.esia_unauthorized_0("access_denied", "cancelled")
                .replace("\"", "\\\""));
        var noCode = browser.get("/auth/esia/code?state=x");
        assertThat(noCode.getStatus().value()).isEqualTo(401);
        assertThat(body(noCode)).contains(IMessageList.Messages.esia_unauthorized());
        var other = esiaSession(false);
        // A code issued for another session carries that session's state, so this browser's
        // callback rejects it with 401.
        var foreign = browser.get(location(other.get(authorizationUri(other) + "&user=ivanov")));
        assertThat(foreign.getStatus().value()).isEqualTo(401);
        assertThat(body(foreign)).contains(IMessageList.Messages.esia_unauthorized());
    }

    /** A session on the main list that chose ESIA. */
    private Browser esiaSession(boolean secondFactor) {
        var browser = new Browser();
        browser.start(List.of(MAIN), local(false) + "," + entry("ESIA", "", secondFactor), "");
        // ESIA is chosen with an empty serviceId, matching the entry made with an empty service
        // id.
        browser.post("/auth/login/esia", "{\"userListId\":\"" + MAIN + "\",\"serviceId\":\"\"}");
        return browser;
    }

    /** GET /auth/esia: the URI the redirect page sends the browser to. */
    private static String authorizationUri(Browser browser) {
        var page = browser.get("/auth/esia");
        assertThat(page.getStatus().value()).isEqualTo(200);
        Matcher m = HREF.matcher(body(page));
        assertThat(m.find()).isTrue();
        // The href comes HTML-escaped, so &amp; is turned back into & before the URI is used.
        return m.group(1).replace("&amp;", "&");
    }
}
