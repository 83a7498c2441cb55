/*
 * Runs the steps that can follow a correct password: a second factor by SMS or mail, a forced
 * password change, activation, and password restore through a confirmed contact. Codes are read
 * from captured output by contact. The private signIn starts a session with a chosen list and
 * allowed methods before the login and password steps. /auth/complete answers the pending step's
 * name while one remains, and the client URL once the flow is done. A failed code check resets the
 * process, so later submits in that session are refused.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.test.web.reactive.server.EntityExchangeResult;

/**
 * The second factor by SMS or mail, the password change a user must make, password restore and
 * /auth/complete.
 */
class SecondFactorFlowTest extends FlowTest {

    @Test
    void requiredSecondFactorSendsSmsCodeAndRightCodeRedirectsToClient(CapturedOutput output) {
        var browser = new Browser();
        // local(true) makes the second factor required for LOCAL, so the password step redirects
        // to SMS.
        var password = signIn(browser, MAIN, local(true), "ivanov", PASSWORD);
        assertThat(location(password)).isEqualTo(BASE + "/auth/2fa/sms");
        String code = lastCode(output, "+79990000001");
        assertThat(code).hasSize(6);
        // While the code is pending, /auth/complete names SECOND_FACTOR instead of giving the
        // client URL.
        assertThat(body(browser.post("/auth/complete", null))).contains("SECOND_FACTOR");

        var redirect = submit(browser, code);
        assertThat(location(redirect)).startsWith(CLIENT + "?code=").endsWith("&state=s1");
        exchange(query(location(redirect), "code")).expectStatus().isOk()
                .expectBody().jsonPath("$.id_token").isNotEmpty();
    }

    /**
     * With no second factor required by the session, these accounts still get one: one by
     * telephone, the other by e-mail.
     */
    @Test
    void useAlwaysForcesSecondFactorByTheUsersChannel(CapturedOutput output) {
        assertThat(location(signIn(new Browser(), MAIN, local(false), "petrov", PASSWORD)))
                .isEqualTo(BASE + "/auth/2fa/sms");
        assertThat(lastCode(output, "+79990000002")).isNotNull();

        var browser = new Browser();
        assertThat(location(signIn(browser, MAIN, local(false), "mailer", PASSWORD)))
                .isEqualTo(BASE + "/auth/2fa/mail");
        assertThat(location(submit(browser, lastCode(output, "mailer@example.com")))).startsWith(CLIENT + "?code=");
    }

    @Test
    void resendSendsNewCode(CapturedOutput output) {
        var browser = new Browser();
        signIn(browser, MAIN, local(false), "petrov", PASSWORD);
        // Counts the messages already sent to this number, so the check holds whatever earlier
        // tests logged.
        int sent = count(output, "to +79990000002");
        assertThat(browser.post("/auth/2fa/code/resend", null).getStatus().value()).isEqualTo(200);
        assertThat(count(output, "to +79990000002")).isEqualTo(sent + 1);
    }

    @Test
    void wrongOrBadlyFormedCodeAnswersMappedStatusAndResetsProcess(CapturedOutput output) {
        var badFormat = new Browser();
        signIn(badFormat, MAIN, local(false), "petrov", PASSWORD);
        // A code that isn't all digits answers 400 and ends the process, so the real code
        // submitted next gets 401.
        assertThat(submit(badFormat, "12ab").getStatus().value()).isEqualTo(400);
        assertThat(submit(badFormat, lastCode(output, "+79990000002")).getStatus().value()).isEqualTo(401);

        var wrong = new Browser();
        signIn(wrong, MAIN, local(false), "petrov", PASSWORD);
        String code = lastCode(output, "+79990000002");
        // The wrong code is chosen to differ from the real one. It answers 410, and afterwards the
        // real code gets 401 too.
        var rejected = submit(wrong, code.equals("000000") ? "111111" : "000000");
        assertThat(rejected.getStatus().value()).isEqualTo(410);
        assertThat(body(rejected)).contains("Wrong second factor code");
        assertThat(submit(wrong, code).getStatus().value()).isEqualTo(401);
    }

    @Test
    void inactiveAccountSkipsSecondFactorAndDisallowedMethodFails() {
        // An inactive account is sent to SMS activation even though the session requires a second
        // factor.
        assertThat(location(signIn(new Browser(), MAIN, local(true), "newbie", PASSWORD)))
                .isEqualTo(BASE + "/auth/activate/sms");

        // With only CAS allowed, the LOCAL password step answers 410.
        var casOnly = signIn(new Browser(), MAIN, entry("CAS", "cas1", false), "ivanov", PASSWORD);
        assertThat(casOnly.getStatus().value()).isEqualTo(410);
        assertThat(body(casOnly)).contains("The sign-in method is not allowed for this application");
    }

    @Test
    void requiredPasswordChangeFollowsSecondFactorThenCompleteAnswersClient(CapturedOutput output) {
        var typedOnly = new Browser();
        typedOnly.start(List.of(MAIN), local(false), "");
        typedOnly.post("/auth/login", "{\"login\":\"sidorov\"}");
        // A session that has only typed the login cannot change that account's password.
        assertThat(body(typedOnly.post("/auth/login/password/change", "{\"password\":\"Hijack1!\"}")))
                .contains("has not proved the identity");

        var browser = new Browser();
        signIn(browser, MAIN, local(true), "sidorov", PASSWORD);
        // The second factor comes first, and passing it redirects to the forced password change.
        assertThat(location(submit(browser, lastCode(output, "+79990000003"))))
                .isEqualTo(BASE + "/auth/login/password/change");
        assertThat(body(browser.post("/auth/complete", null))).contains("PASSWORD_CHANGE");
        // An empty new password answers 400 and leaves the step open, so the next valid change
        // still succeeds.
        assertThat(browser.post("/auth/login/password/change", "{\"password\":\"\"}").getStatus().value())
                .isEqualTo(400);

        assertThat(browser.post("/auth/login/password/change", "{\"password\":\"N3wPassw0rd!\"}")
                .getStatus().value()).isEqualTo(200);
        // Once the change is done the step is closed, so a second change answers 400.
        var again = browser.post("/auth/login/password/change", "{\"password\":\"Other1Passw0rd!\"}");
        assertThat(again.getStatus().value()).isEqualTo(400);
        assertThat(body(again)).contains("The registration step is not allowed now");

        String client = body(browser.post("/auth/complete", null));
        assertThat(client).startsWith(CLIENT + "?code=").endsWith("&state=s1");
        exchange(query(client, "code")).expectStatus().isOk();
        // A fresh sign-in with the new password reaches the client without the change step.
        assertThat(location(signIn(new Browser(), MAIN, local(false), "sidorov", "N3wPassw0rd!")))
                .startsWith(CLIENT + "?code=");
    }

    @Test
    void passwordRestoreByConfirmedContactSetsPasswordAndCompletes(CapturedOutput output) {
        String login = registerWithConfirmedEmail(output);
        var browser = new Browser();
        browser.start(List.of(MAIN), local(false), "");
        browser.post("/auth/login", "{\"login\":\"" + login + "\"}");
        assertThat(body(browser.get("/auth/login/password/model"))).contains("\"canRestorePassword\":true");
        // Restoring before a contact is verified in this session answers 400.
        assertThat(browser.post("/auth/login/password/restore", "{\"password\":\"R3storedPw!\"}")
                .getStatus().value()).isEqualTo(400);
        // Only the e-mail was confirmed, so sending a code to the telephone is refused with a
        // localized message.
        assertThat(body(browser.post("/auth/confirm/send", "{\"fieldType\":\"TELEPHONE\"}")))
                .contains("Не доступен ни один метод подтверждения");

        browser.post("/auth/confirm/send", "{\"fieldType\":\"EMAIL\"}");
        browser.post("/auth/confirm/verify", "{\"fieldType\":\"EMAIL\",\"code\":\""
                + lastCode(output, login + "@example.com") + "\"}");
        // With the e-mail verified, a body without a password still answers 400.
        assertThat(browser.post("/auth/login/password/restore", "{}").getStatus().value()).isEqualTo(400);
        assertThat(browser.post("/auth/login/password/restore", "{\"password\":\"R3storedPw!\"}")
                .getStatus().value()).isEqualTo(200);
        String client = body(browser.post("/auth/complete", null));
        assertThat(client).startsWith(CLIENT + "?code=").endsWith("&state=s1");
        // The restored password works in a new browser.
        assertThat(location(signIn(new Browser(), MAIN, local(false), login, "R3storedPw!")))
                .startsWith(CLIENT + "?code=");
    }

    @Test
    void restoreNeedsConfirmedContactAndModelMasksBothContacts() {
        var newbie = new Browser();
        newbie.start(List.of(MAIN), local(false), "");
        newbie.post("/auth/login", "{\"login\":\"newbie\"}");
        // An account with no confirmed contact can't restore: both masked contacts are null, and
        // restore and /auth/complete answer 400.
        assertThat(body(newbie.get("/auth/login/password/model"))).contains("\"canRestorePassword\":false");
        assertThat(body(newbie.get("/auth/login/password/restore/model")))
                .isEqualTo("{\"email\":null,\"telephone\":null}");
        assertThat(newbie.post("/auth/login/password/restore", "{\"password\":\"R3storedPw!\"}")
                .getStatus().value()).isEqualTo(400);
        assertThat(newbie.post("/auth/complete", null).getStatus().value()).isEqualTo(400);

        var byPhone = new Browser();
        byPhone.start(List.of(MAIN), local(false), "");
        byPhone.post("/auth/login", "{\"login\":\"+79990000001\"}");
        // A login typed as a telephone is echoed back as loginIdentity.
        assertThat(body(byPhone.get("/auth/login/password/model")))
                .isEqualTo("{\"canRestorePassword\":true,\"loginIdentity\":\"+79990000001\"}");
        // The e-mail keeps the first and last letter of its local part, and the telephone keeps
        // its first two and last two characters.
        assertThat(body(byPhone.get("/auth/login/password/restore/model")))
                .isEqualTo("{\"email\":\"i****v@example.com\",\"telephone\":\"+7********01\"}");
    }

    /**
     * Unlike Browser.signIn, this takes the list, allowed methods and login; it returns the
     * password response, whose Location is the next step.
     */
    private EntityExchangeResult<byte[]> signIn(Browser browser, UUID list, String allowed, String login,
            String password) {
        browser.start(List.of(list), allowed, "");
        browser.post("/auth/login", "{\"login\":\"" + login + "\"}");
        return browser.post("/auth/login/password", "{\"password\":\"" + password + "\"}");
    }

    private static EntityExchangeResult<byte[]> submit(Browser browser, String code) {
        return browser.post("/auth/2fa/code", "{\"secondFactorCode\":\"" + code + "\"}");
    }

    /**
     * Splitting with limit -1 keeps trailing empty parts, so pieces minus one counts matches even
     * at the end: "a X b X" split on "X" gives 3 pieces, count 2.
     */
    private static int count(CapturedOutput output, String text) {
        return output.getAll().split(Pattern.quote(text), -1).length - 1;
    }
}
