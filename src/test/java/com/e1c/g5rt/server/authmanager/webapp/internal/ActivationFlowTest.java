/*
 * Drives account activation end to end through Browser sessions. An inactive user signs in, and
 * the tests follow the redirects to password setup, the SMS or e-mail code pages and the
 * confirmation endpoints, ending at the client redirect, whose authorization code is exchanged for
 * tokens. Codes sent to a contact are read back from the captured console output by the contact's
 * value, so tests that need codes take CapturedOutput.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.test.web.reactive.server.EntityExchangeResult;

/**
 * Account activation of inactive users at sign-in, the activation endpoints and contact
 * confirmation within the auth process.
 */
class ActivationFlowTest extends FlowTest {

    /**
     * On the CLOSED list with only the local method, the inactive user closednew gets a client
     * code straight after the password, with no activation page in between.
     */
    @Test
    void inactiveUserOfListWithoutGatewaysIsActivatedAtOnce() {
        var browser = new Browser();
        browser.start(List.of(CLOSED), local(false), "");
        browser.post("/auth/login", "{\"login\":\"closednew\"}");
        var signedIn = browser.post("/auth/login/password", "{\"password\":\"" + PASSWORD + "\"}");
        assertThat(location(signedIn)).startsWith(CLIENT + "?code=").endsWith("&state=s1");
        exchange(query(location(signedIn), "code")).expectStatus().isOk()
                .expectBody().jsonPath("$.id_token").isNotEmpty();
    }

    /**
     * Account nopass has no password, so the first step after the login name is the password form,
     * and settings report passwordRequired until a password is set.
     */
    @Test
    void passwordFirstThenCodesThenActiveAccountGoesOnToClient(CapturedOutput output) {
        var browser = new Browser();
        browser.start(List.of(MAIN), local(false), "");
        assertThat(location(browser.post("/auth/login", "{\"login\":\"nopass\"}")))
                .isEqualTo(BASE + "/auth/account/password");
        assertThat(body(browser.get("/auth/activate/settings"))).contains("\"passwordRequired\":true");
        browser.post("/auth/account/password", "{\"password\":\"N3wPassw0rd!\"}");
        // Once the password is set, next moves on to the SMS page and a code is issued for the
        // phone.
        assertThat(location(browser.get("/auth/activate/next"))).isEqualTo(BASE + "/auth/activate/sms");
        assertThat(lastCode(output, "+79990000051")).isNotNull();

        // Retry reissues the telephone code, and /auth/activate with EMAIL starts e-mail
        // confirmation. Each verify then reads the last code logged for its contact, so the code
        // checked for the telephone is the retried one.
        assertOk(browser.post("/auth/activate/retry", "{\"fieldType\":\"TELEPHONE\"}"));
        assertOk(browser.post("/auth/activate", "{\"fieldType\":\"EMAIL\"}"));
        assertOk(verify(browser, "/auth/activate/verify", "TELEPHONE", lastCode(output, "+79990000051")));
        assertOk(verify(browser, "/auth/activate/verify", "EMAIL", lastCode(output, "nopass@example.com")));
        // Complete is accepted here only because both contacts were verified above. Afterwards
        // settings show no password required and both contacts with needConfirm false, and next
        // goes to the client.
        assertOk(browser.post("/auth/activate/complete", null));

        assertThat(body(browser.get("/auth/activate/settings"))).contains("\"passwordRequired\":false")
                .contains("{\"field\":\"TELEPHONE\",\"value\":\"+79990000051\",\"needConfirm\":false}")
                .contains("{\"field\":\"EMAIL\",\"value\":\"nopass@example.com\",\"needConfirm\":false}");
        String next = location(browser.get("/auth/activate/next"));
        assertThat(next).startsWith(CLIENT + "?code=");
        exchange(query(next, "code")).expectStatus().isOk();
    }

    /**
     * User newbie lands on the SMS activation page. Confirming the e-mail through /auth/confirm
     * saves it as confirmed, yet /auth/complete still answers 400 naming ACTIVATION because
     * activation itself is not finished.
     */
    @Test
    void contactConfirmedWithinAuthProcessIsSavedButCompleteWaitsForActivation(CapturedOutput output) {
        var browser = new Browser();
        assertThat(location(browser.signIn("newbie", PASSWORD))).isEqualTo(BASE + "/auth/activate/sms");
        assertThat(lastCode(output, "+79990000004")).isNotNull();

        assertOk(browser.post("/auth/confirm/send", "{\"fieldType\":\"EMAIL\"}"));
        assertThat(lastCode(output, "newbie@example.com")).isNotNull();
        assertOk(browser.post("/auth/confirm/retry", "{\"fieldType\":\"EMAIL\"}"));
        assertOk(verify(browser, "/auth/confirm/verify", "EMAIL", lastCode(output, "newbie@example.com")));
        assertOk(browser.post("/auth/confirm/complete", null));
        assertThat(body(browser.get("/auth/activate/settings")))
                .contains("{\"field\":\"EMAIL\",\"value\":\"newbie@example.com\",\"needConfirm\":false}");

        var complete = browser.post("/auth/complete", null);
        assertThat(complete.getStatus().value()).isEqualTo(400);
        assertThat(body(complete)).contains("ACTIVATION");
    }

    /**
     * mailonly is sent to the e-mail page. nocontact fails with a localized 400 asking for a phone
     * or e-mail. confirmedmail gets the telephone "method not found" message and confirmedtel gets
     * the e-mail one.
     */
    @Test
    void activationGoesByMailForMailOnlyAndFailsLocalizedWithoutContacts(CapturedOutput output) {
        var mail = new Browser();
        assertThat(location(mail.signIn("mailonly", PASSWORD))).isEqualTo(BASE + "/auth/activate/email");
        assertThat(lastCode(output, "mailonly@example.com")).isNotNull();

        var none = new Browser();
        var failed = none.signIn("nocontact", PASSWORD);
        assertThat(failed.getStatus().value()).isEqualTo(400);
        assertThat(body(failed)).contains("Необходимо заполнить телефон или адрес электронной почты");
        assertThat(body(new Browser().signIn("confirmedmail", PASSWORD)))
                .contains(IMessageList.Messages.activation_telephone_method_not_found());
        assertThat(body(new Browser().signIn("confirmedtel", PASSWORD)))
                .contains(IMessageList.Messages.activation_email_method_not_found());
    }

    @Test
    void wrongCodesAnswer403UntilAttemptsRunOutAndCompletionNeedsConfirmedContacts(CapturedOutput output) {
        var browser = new Browser();
        browser.signIn("mailonly", PASSWORD);
        String code = lastCode(output, "mailonly@example.com");
        // Picks a code sure to differ from the real one: 1111 if the real code is 0000, otherwise
        // 0000.
        String wrong = code.equals("0000") ? "1111" : "0000";
        // Three attempts in all: the first wrong code reports 2 left, the second answers 403, and
        // the third answers 403 with the "entered 3 times" text.
        assertThat(body(verify(browser, "/auth/activate/verify", "EMAIL", wrong))).contains("2 attempt(s) left");
        assertThat(verify(browser, "/auth/activate/verify", "EMAIL", wrong).getStatus().value()).isEqualTo(403);
        var exhausted = verify(browser, "/auth/activate/verify", "EMAIL", wrong);
        assertThat(exhausted.getStatus().value()).isEqualTo(403);
        assertThat(body(exhausted)).contains("entered 3 times");

        // Once the attempts run out, even the correct code is refused with 400, and complete fails
        // because nothing was confirmed.
        assertThat(verify(browser, "/auth/activate/verify", "EMAIL", code).getStatus().value()).isEqualTo(400);
        assertThat(browser.post("/auth/activate/complete", null).getStatus().value()).isEqualTo(400);
    }

    /**
     * Builds the JSON body shared by /auth/activate/verify and /auth/confirm/verify.
     */
    private static EntityExchangeResult<byte[]> verify(Browser browser, String path, String type, String code) {
        return browser.post(path, "{\"fieldType\":\"" + type + "\",\"code\":\"" + code + "\"}");
    }

    private static void assertOk(EntityExchangeResult<byte[]> result) {
        // The response body is used as the assertion description, so a failed status check shows
        // the server's error text.
        assertThat(result.getStatus().value()).as(body(result)).isEqualTo(200);
    }
}
