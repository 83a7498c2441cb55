/*
 * Provides the shared base for end-to-end tests that drive the running sign-in server over HTTP. A
 * Browser starts a flow by getting an app token from /auth/init and passing it to /auth/oidc. It
 * then posts JSON steps, carrying the SESSION cookie from one response to the next. Static helpers
 * build the allowed-authentication JSON, read the Location header, body and query values, and pick
 * sent codes out of captured console output, so tests that need a code must take the
 * CapturedOutput parameter. exchange turns a client code into tokens at the token endpoint.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.e1c.g5rt.server.host.AuthManagerHost;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.EntityExchangeResult;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Base of the flow tests: the host example's application context on a fixed local port (the CAS
 * and ESIA stand-ins are called back on it), and a browser that keeps the session cookie.
 */
@SpringBootTest(classes = AuthManagerHost.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = {"server.port=${test.port:18089}", "server.shutdown=immediate"})
@ExtendWith(OutputCaptureExtension.class)
public abstract class FlowTest {

    // Reads the same test.port property that the server.port placeholder resolves, so both fall
    // back to 18089 and requests reach the port the context listens on.
    protected static final String BASE = "http://localhost:" + System.getProperty("test.port", "18089");
    // MAIN and CLOSED are the user-list ids passed to /auth/init; the tests show MAIN offering
    // registration, AD and external methods, and CLOSED offering none of them.
    protected static final UUID MAIN = UUID.fromString("11111111-1111-4111-8111-111111111111");
    protected static final UUID CLOSED = UUID.fromString("22222222-2222-4222-8222-222222222222");
    // Sent on every authorize and token request; the server's redirects back to the client start
    // with it.
    protected static final String CLIENT = "http://client.example/cb";
    protected static final String PASSWORD = "Passw0rd!";

    // All requests go through this client, with absolute URLs built from BASE.
    @Autowired
    protected WebTestClient client;

    /** A browser: one session cookie across requests. */
    protected final class Browser {
        /**
         * Null until a response sets a SESSION cookie; from then on each request sends it.
         */
        private String session;

        /**
         * Paths starting with "http" are used as they are, so a Location header can be followed
         * directly; others get BASE prefixed.
         */
        public EntityExchangeResult<byte[]> get(String path) {
            return keep(client.get().uri(URI.create(path.startsWith("http") ? path : BASE + path))
                    .cookies(c -> cookie(c)).exchange().expectBody().returnResult());
        }

        /**
         * Unlike get(path), this always prefixes BASE, so path must be relative; it adds one
         * header such as Authorization.
         */
        public EntityExchangeResult<byte[]> get(String path, String header, String value) {
            return keep(client.get().uri(BASE + path).header(header, value)
                    .cookies(c -> cookie(c)).exchange().expectBody().returnResult());
        }

        /**
         * A null json sends an empty POST with no content type; otherwise the string goes as
         * application/json unchecked.
         */
        public EntityExchangeResult<byte[]> post(String path, String json) {
            var spec = client.post().uri(BASE + path).cookies(c -> cookie(c));
            return keep((json == null ? spec : spec.contentType(MediaType.APPLICATION_JSON).bodyValue(json))
                    .exchange().expectBody().returnResult());
        }

        /** Starts a session: /auth/init with the given lists and methods, then /auth/oidc. */
        public EntityExchangeResult<byte[]> start(List<UUID> lists, String allowed, String extraParams) {
            // Each call fetches a fresh token, so every start opens a new flow even on a browser
            // that already has a session; extraParams is appended raw and must begin with "&".
            String token = token(lists, allowed);
            return get("/auth/oidc?response_type=code&client_id=app&redirect_uri=" + CLIENT
                    + "&state=s1&nonce=n1&scope=openid&app_token=" + token + extraParams);
        }

        /** Starts a LOCAL session on the main list and signs in with login and password. */
        public EntityExchangeResult<byte[]> signIn(String login, String password) {
            start(List.of(MAIN), local(false), "");
            post("/auth/login", "{\"login\":\"" + login + "\"}");
            return post("/auth/login/password", "{\"password\":\"" + password + "\"}");
        }

        private void cookie(org.springframework.util.MultiValueMap<String, String> cookies) {
            if (session != null) {
                cookies.add("SESSION", session);
            }
        }

        /**
         * Keeps the previous value when a response sets no SESSION cookie, so steps that don't
         * reissue it stay in the session.
         */
        private EntityExchangeResult<byte[]> keep(EntityExchangeResult<byte[]> result) {
            var cookie = result.getResponseCookies().getFirst("SESSION");
            if (cookie != null) {
                session = cookie.getValue();
            }
            return result;
        }
    }

    // For [A, B] the loop yields "A","B", adding a comma before every id but the first. The first
    // list is also the default list, so an empty list throws IndexOutOfBoundsException before any
    // request. The call asserts 200 and returns the "token" field.
    protected String token(List<UUID> lists, String allowed) {
        StringBuilder ids = new StringBuilder();
        for (UUID id : lists) {
            ids.append(ids.length() == 0 ? "" : ",").append('"').append(id).append('"');
        }
        var body = client.post().uri(BASE + "/auth/init").contentType(MediaType.APPLICATION_JSON)
                .bodyValue("{\"user-list-ids\":[" + ids + "],\"default-user-list-id\":\"" + lists.get(0)
                        + "\",\"allowed-authentications\":[" + allowed + "]}")
                .exchange().expectStatus().isOk().expectBody(Map.class).returnResult().getResponseBody();
        return (String) body.get("token");
    }

    protected static String local(boolean secondFactor) {
        return entry("LOCAL", "", secondFactor);
    }

    // secondFactor is written as a bare JSON boolean, e.g. entry("CAS", "cas1", false) gives
    // {"service-type":"CAS","service-id":"cas1","second-factor-required":false}.
    protected static String entry(String type, String serviceId, boolean secondFactor) {
        return "{\"service-type\":\"" + type + "\",\"service-id\":\"" + serviceId
                + "\",\"second-factor-required\":" + secondFactor + "}";
    }

    // Null when there is no Location header, which tests assert to show there was no redirect.
    protected static String location(EntityExchangeResult<byte[]> result) {
        URI location = result.getResponseHeaders().getLocation();
        return location == null ? null : location.toString();
    }

    // A missing body reads as "", so tests can call contains or isEmpty on any response.
    protected static String body(EntityExchangeResult<byte[]> result) {
        return result.getResponseBody() == null ? "" : new String(result.getResponseBody(),
                java.nio.charset.StandardCharsets.UTF_8);
    }

    protected static String query(String uri, String name) {
        return UriComponentsBuilder.fromUriString(uri).build().getQueryParams().getFirst(name);
    }

    /** The last code a gateway stand-in logged for this contact. */
    protected static String lastCode(CapturedOutput output, String contact) {
        // Matches the contact, then any non-digits up to ": ", then non-digits and 4 to 6 digits.
        // The loop keeps the last match, so a resent code replaces earlier ones; with no match the
        // result is null.
        Matcher m = Pattern.compile(Pattern.quote(contact) + "\\D*?: \\D*(\\d{4,6})").matcher(output.getAll());
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** Registers an account in the main list and confirms its e-mail by code; returns its login. */
    protected String registerWithConfirmedEmail(CapturedOutput output) {
        String login = "conf" + UUID.randomUUID().toString().substring(0, 8);
        var browser = new Browser();
        browser.start(List.of(MAIN), local(false), "");
        // hashCode % 9000000 lies in -8999999..8999999, Math.abs folds it to 0..8999999 and adding
        // 1000000 gives seven digits, e.g. 42 gives "+79991000042".
        browser.post("/auth/account", "{\"login\":\"" + login + "\",\"password\":\"" + PASSWORD
                + "\",\"telephone\":\"+7999" + (1000000 + Math.abs(login.hashCode() % 9000000))
                + "\",\"email\":\"" + login + "@example.com\"}");
        browser.post("/auth/confirm/send", "{\"fieldType\":\"EMAIL\"}");
        String code = lastCode(output, login + "@example.com");
        // Chooses a code that cannot equal the real one, so the first verify must be refused with
        // 403 before the right code passes.
        String wrong = code.equals("0000") ? "1111" : "0000";
        assertThat(browser.post("/auth/confirm/verify", "{\"fieldType\":\"EMAIL\",\"code\":\"" + wrong + "\"}")
                .getStatus().value()).isEqualTo(403);
        assertThat(browser.post("/auth/confirm/verify", "{\"fieldType\":\"EMAIL\",\"code\":\"" + code + "\"}")
                .getStatus().value()).isEqualTo(200);
        assertThat(browser.post("/auth/confirm/complete", null).getStatus().value()).isEqualTo(200);
        return login;
    }

    /** Exchanges a code at the token endpoint. */
    protected WebTestClient.ResponseSpec exchange(String code) {
        // The ResponseSpec is returned unchecked so each test asserts success or failure itself.
        return client.post().uri(BASE + "/auth/oidc/token").contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .body(BodyInserters.fromFormData("grant_type", "authorization_code").with("code", code)
                        .with("redirect_uri", CLIENT).with("client_id", "app").with("client_secret", "s"))
                .exchange();
    }
}
