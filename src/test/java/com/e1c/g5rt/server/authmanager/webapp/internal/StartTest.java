/*
 * Drives the web app over HTTP with the base test's helpers. The auth page must carry the app
 * root, and an /auth/init token must lead an OIDC request to login. An unknown user list must get
 * 404, and a call without a session a localized 401.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * The host example starts the web app: the auth page, /auth/init and the error mapping.
 */
class StartTest extends FlowTest {

    @Test
    void authPageCarriesAppRoot() {
        var page = new Browser().get("/auth/");
        assertThat(page.getStatus().value()).isEqualTo(200);
        // Both the closing quote after "/auth" and the bundled static path show that links in the
        // page are prefixed with the app root.
        assertThat(body(page)).contains(BASE + "/auth\"").contains(BASE + "/static/auth/bundled");
    }

    @Test
    void initAnswersTokenThatStartsSession() {
        String token = token(List.of(MAIN), local(false));
        assertThat(token).isNotBlank();
        // The Browser is fresh, so only the app_token joins this request to the session that init
        // created.
        var redirect = new Browser().get("/auth/oidc?response_type=code&client_id=app&redirect_uri=" + CLIENT
                + "&state=s1&scope=openid&app_token=" + token);
        // The client's redirect URI reappears form-encoded, with ':' as %3A and '/' as %2F.
        assertThat(location(redirect)).isEqualTo(BASE + "/auth/login?redirect_uri=http%3A%2F%2Fclient.example%2Fcb");
    }

    @Test
    void initRefusesUnknownUserList() {
        // A random id matches no configured list, and it is also used as the default list.
        UUID unknown = UUID.randomUUID();
        client.post().uri(BASE + "/auth/init").contentType(MediaType.APPLICATION_JSON)
                .bodyValue("{\"user-list-ids\":[\"" + unknown + "\"],\"default-user-list-id\":\"" + unknown + "\","
                        + "\"allowed-authentications\":[]}")
                .exchange().expectStatus().isNotFound().expectBody().jsonPath("$.errorId").isNotEmpty();
    }

    @Test
    void missingSessionAnswersLocalizedUnauthorized() {
        // No session cookie is sent, so the error body must hold an error id and the Russian text
        // of the message.
        client.get().uri(BASE + "/auth/login/capabilities").exchange()
                .expectStatus().isUnauthorized()
                .expectBody()
                .jsonPath("$.errorId").isNotEmpty()
                .jsonPath("$.localizedMessage")
                .isEqualTo("Сессия аутентификации не найдена. Пожалуйста, перезагрузите страницу.");
    }
}
