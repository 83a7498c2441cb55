/*
 * Covers device sign-in for the seed user mobile on the MAIN list. A password sign-in with
 * registerDevice set leads to a question page whose query flags (offerPin, confirmPin, offerBio,
 * changePin) reflect the account's PIN state and the device's biometrics. From there it goes
 * through the PIN generation and confirmation pages to a register reply carrying the device's
 * public key. Device login instead starts with device_id, asks for a challenge, checks its ECDSA
 * signature made with this test's key, and then checks the PIN. Before each test a fresh key pair
 * is made and the account's PIN is reset, so every test starts from an account without a PIN.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.e1c.g5rt.usermanager.api.IUserLocalAccount;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.test.web.reactive.server.EntityExchangeResult;

/**
 * Mobile device sign-in of the seed user "mobile": device registration with a PIN, device login
 * (challenge signed with the device's EC P-256 key, then the PIN), their branches and errors.
 */
class DeviceFlowTest extends FlowTest {

    /**
     * Where a failed device step sends the browser: the login form, with the client's redirect_uri
     * URL-encoded.
     */
    private static final String LOGIN_PAGE = BASE + "/auth/login?redirect_uri=http%3A%2F%2Fclient.example%2Fcb";
    private static final String QUESTION = "/auth/device/register/question";
    private static final String PIN_REPLY = "/auth/device/pin/reply";
    private static final String LOGIN_PIN = "{\"action\":\"CONFIRM_AUTHENTICATION\",\"type\":\"PIN\"}";

    /**
     * An EC P-256 key pair made anew for each test. registerReply sends its public half, and sign
     * uses its private half.
     */
    private KeyPair key;

    @Autowired
    private IUserManagerFacade users;

    /**
     * Resetting the PIN and saving the user means the offerPin and confirmPin flags do not depend
     * on PINs set by earlier tests.
     */
    @BeforeEach
    void accountWithoutPin() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // 256-bit EC keys, so SHA256withECDSA in sign produces P-256 signatures.
        generator.initialize(256);
        key = generator.generateKeyPair();
        var user = users.userLocator().findByLogin("mobile", List.of(MAIN)).orElseThrow();
        user.localAccount().resetPinCode();
        users.userManager().updateUser(user);
    }

    @Test
    void registrationSetsPinStoresKeyAndEndsAtClient() {
        var browser = new Browser();
        String device = UUID.randomUUID().toString();
        // With no PIN on the account and no biometrics, the question page only offers a PIN.
        assertThat(passwordStep(browser, device, "none")).isEqualTo(BASE + QUESTION + "?biometrics=none&offerPin=true");
        assertThat(location(browser.post(QUESTION, "{\"action\":\"REGISTRATION\",\"type\":\"PIN\"}")))
                .isEqualTo(BASE + "/auth/device/pin/generation");
        assertThat(location(browser.post(PIN_REPLY, pin("REGISTRATION", "1234"))))
                .isEqualTo(BASE + "/auth/device/pin/confirmation");
        assertThat(location(browser.post(PIN_REPLY, pin("CONFIRM_REGISTRATION", "1234"))))
                .isEqualTo(BASE + "/auth/device/register?login=mobile&type=PIN");
        // Sending the public key for this device completes the registration, ends at the client
        // with a code, and makes the device findable by its id.
        String done = location(browser.get(registerReply(device)));
        assertThat(done).startsWith(CLIENT + "?code=");
        exchange(query(done, "code")).expectStatus().isOk();
        assertThat(users.userLocator().findByDevice(device, List.of(MAIN))).isPresent();
        // The account has a PIN now: a new device confirms it and is offered its biometrics.
        assertThat(passwordStep(new Browser(), UUID.randomUUID().toString(), "face"))
                .isEqualTo(BASE + QUESTION + "?biometrics=face&confirmPin=true&offerBio=true");
    }

    /**
     * On an account that already has a PIN, a new device is asked to confirm it. SKIP at that step
     * resets the PIN and goes to generation, where 5678 replaces the earlier 1234.
     */
    @Test
    void skippingPinConfirmationResetsThePinAndANewOneIsSet() {
        registered();
        var browser = new Browser();
        String device = UUID.randomUUID().toString();
        assertThat(passwordStep(browser, device, "none")).isEqualTo(BASE + QUESTION + "?biometrics=none&confirmPin=true");
        assertThat(location(browser.post(QUESTION, "{\"action\":\"REGISTRATION\",\"type\":\"PIN\"}")))
                .isEqualTo(BASE + "/auth/device/pin/confirmation");
        assertThat(location(browser.post(PIN_REPLY, "{\"action\":\"SKIP\"}"))).isEqualTo(BASE + "/auth/device/pin/generation");
        assertThat(mobile().isPinCodeSet()).isFalse();

        browser.post(PIN_REPLY, pin("REGISTRATION", "5678"));
        browser.post(PIN_REPLY, pin("CONFIRM_REGISTRATION", "5678"));
        assertThat(location(browser.get(registerReply(device)))).startsWith(CLIENT + "?code=");
        assertThat(mobile().verifyPinCode("5678")).isTrue();
        assertThat(mobile().verifyPinCode("1234")).isFalse();
        assertThat(users.userLocator().findByDevice(device, List.of(MAIN))).isPresent();
    }

    private IUserLocalAccount mobile() {
        return users.userLocator().findByLogin("mobile", List.of(MAIN)).orElseThrow().localAccount();
    }

    /**
     * Starting with a registered device id goes to device login. The signed challenge leads to PIN
     * confirmation, and PIN 1234 leads to the client.
     */
    @Test
    void deviceLoginVerifiesSignatureThenPin() {
        var browser = new Browser();
        // registered() runs a whole registration in its own Browser, so this browser's session is
        // still fresh here.
        String device = registered();
        assertThat(location(browser.start(List.of(MAIN), local(false), "&device_id=" + device)))
                .isEqualTo(BASE + "/auth/device/login?login=mobile");
        assertThat(signed(browser, device)).isEqualTo(BASE + "/auth/device/pin/confirmation?login=mobile");
        String done = location(browser.post(PIN_REPLY, pin("CONFIRM_AUTHENTICATION", "1234")));
        exchange(query(done, "code")).expectStatus().isOk().expectBody().jsonPath("$.id_token").isNotEmpty();
    }

    /**
     * Each request reaches a step that does not expect it and answers 400 with a localized
     * message. The last check shows the PIN answer is logged by its type name while the value 1234
     * does not appear in the output.
     */
    @Test
    void unexpectedActionsAnswerLocalizedMessages(CapturedOutput output) {
        var browser = new Browser();
        browser.start(List.of(MAIN), local(false), "&device_id=" + UUID.randomUUID());
        assertThat(message(browser.post("/auth/device/login", "{\"type\":\"PIN\"}")))
                .contains("\"localizedMessage\":\"Ожидалось подтверждение аутентификации");
        assertThat(message(browser.post(QUESTION, "{\"action\":\"REJECT_REGISTRATION\",\"type\":\"PIN\"}")))
                .contains("регистрации или запрос отказа от регистрации");
        assertThat(message(browser.post(PIN_REPLY, "{\"pin\":\"1234\"}")))
                .contains("подтверждения регистрации или запрос подтверждения");
        assertThat(output.getAll()).contains("DevicePinAnswer{").doesNotContain("pin='1234'");
    }

    /**
     * A mismatched confirmation counts down attempts. Skipping after that, skipping on the
     * question page, and an error on the register reply each still end at the client with a code,
     * because the password step has already passed.
     */
    @Test
    void registrationMismatchSkipAndErrorStillSignIn() {
        var browser = new Browser();
        passwordStep(browser, UUID.randomUUID().toString(), "none");
        browser.post(QUESTION, "{\"action\":\"REGISTRATION\",\"type\":\"PIN\"}");
        browser.post(PIN_REPLY, pin("REGISTRATION", "1234"));
        // 9999 against the new 1234 uses one of three attempts, leaving 2.
        assertThat(message(browser.post(PIN_REPLY, pin("CONFIRM_REGISTRATION", "9999")))).contains("Осталось попыток: 2");
        assertThat(location(browser.post(PIN_REPLY, "{\"action\":\"SKIP\"}"))).startsWith(CLIENT + "?code=");
        // The skipped registration signed the session in: the next request gets a code at once.
        assertThat(location(browser.get("/auth/oidc?response_type=code&client_id=app&scope=openid&redirect_uri=" + CLIENT)))
                .startsWith(CLIENT + "?code=");
        var second = new Browser();
        passwordStep(second, UUID.randomUUID().toString(), "none");
        assertThat(location(second.post(QUESTION, "{\"action\":\"SKIP\"}"))).startsWith(CLIENT + "?code=");
        var third = new Browser();
        passwordStep(third, UUID.randomUUID().toString(), "none");
        assertThat(location(third.get("/auth/device/register/reply?error=denied"))).startsWith(CLIENT + "?code=");
    }

    /**
     * A PIN before the signature is refused with 400. A signature over other text, or a device
     * error, both return to LOGIN_PAGE, after which the device flow is no longer at LOGIN.
     */
    @Test
    void badSignatureOrDeviceErrorGoesBackToLogin() {
        String device = registered();
        var browser = new Browser();
        browser.start(List.of(MAIN), local(false), "&device_id=" + device);
        browser.post("/auth/device/login", LOGIN_PIN);
        // No PIN before the signature.
        assertThat(browser.post(PIN_REPLY, pin("CONFIRM_AUTHENTICATION", "1234")).getStatus().value()).isEqualTo(400);
        // The signature is made with the right key but over the wrong text, so only the check of
        // the signed content can reject it.
        assertThat(location(browser.get(reply(device, sign("not the challenge"))))).isEqualTo(LOGIN_PAGE);
        var second = new Browser();
        second.start(List.of(MAIN), local(false), "&device_id=" + device);
        second.post("/auth/device/login", LOGIN_PIN);
        assertThat(location(second.get("/auth/device/reply?error=cancelled"))).isEqualTo(LOGIN_PAGE);
        assertThat(message(second.post("/auth/device/login", LOGIN_PIN))).contains("The device flow is not at LOGIN");
    }

    /**
     * pin/change with no registration in progress fails. Three mismatched confirmations use up
     * every attempt, so even the right PIN then finds no new PIN awaiting confirmation.
     */
    @Test
    void pinChangeOutsideRegistrationAndConfirmationAfterLastAttemptAnswerBadRequest() {
        var browser = new Browser();
        browser.start(List.of(MAIN), local(false), "");
        assertThat(message(browser.post("/auth/device/pin/change", null))).contains("No device registration is in progress");
        var second = new Browser();
        passwordStep(second, UUID.randomUUID().toString(), "none");
        second.post(QUESTION, "{\"action\":\"REGISTRATION\",\"type\":\"PIN\"}");
        second.post(PIN_REPLY, pin("REGISTRATION", "1234"));
        for (int i = 0; i < 3; i++) {
            second.post(PIN_REPLY, pin("CONFIRM_REGISTRATION", "9999"));
        }
        assertThat(message(second.post(PIN_REPLY, pin("CONFIRM_REGISTRATION", "1234"))))
                .contains("No new PIN awaits confirmation");
    }

    /**
     * A wrong PIN at login reports 2 attempts left, then 1, and the third failure cancels the
     * device binding.
     */
    @Test
    void wrongPinCountsAttemptsThenAborts() {
        var browser = new Browser();
        String device = registered();
        browser.start(List.of(MAIN), local(false), "&device_id=" + device);
        signed(browser, device);
        assertThat(message(browser.post(PIN_REPLY, pin("CONFIRM_AUTHENTICATION", "0000")))).contains("Осталось попыток: 2");
        assertThat(message(browser.post(PIN_REPLY, pin("CONFIRM_AUTHENTICATION", "0000")))).contains("Осталось попыток: 1");
        assertThat(message(browser.post(PIN_REPLY, pin("CONFIRM_AUTHENTICATION", "0000"))))
                .contains("Привязка устройства отменена");
    }

    /**
     * On a known device, with a PIN set and face biometrics, the question page offers biometrics
     * and a PIN change. The change goes through generation and confirmation and stores 5678.
     */
    @Test
    void pinChangeOnKnownDeviceSetsNewPin() {
        var browser = new Browser();
        String device = registered();
        assertThat(passwordStep(browser, device, "face"))
                .isEqualTo(BASE + QUESTION + "?biometrics=face&offerBio=true&changePin=true");
        assertThat(location(browser.post("/auth/device/pin/change", null))).isEqualTo(BASE + "/auth/device/pin/generation");
        browser.post(PIN_REPLY, pin("REGISTRATION", "5678"));
        assertThat(location(browser.post(PIN_REPLY, pin("CONFIRM_REGISTRATION", "5678"))))
                .isEqualTo(BASE + "/auth/device/register?login=mobile&type=PIN");
        assertThat(users.userLocator().findByLogin("mobile", List.of(MAIN)).orElseThrow().localAccount()
                .verifyPinCode("5678")).isTrue();
    }

    /** Signs in with the password from the device, asking to register it; answers the next page. */
    private String passwordStep(Browser browser, String device, String biometrics) {
        // device_id and biometrics ride as extra query parameters on the start request.
        // registerDevice in the password body makes the sign-in answer with the question page.
        browser.start(List.of(MAIN), local(false), "&device_id=" + device + "&biometrics=" + biometrics);
        browser.post("/auth/login", "{\"login\":\"mobile\"}");
        return location(browser.post("/auth/login/password", "{\"password\":\"" + PASSWORD + "\",\"registerDevice\":true}"));
    }

    /** A new device registered with PIN 1234 and this test's key. */
    private String registered() {
        var browser = new Browser();
        String device = UUID.randomUUID().toString();
        passwordStep(browser, device, "none");
        browser.post(QUESTION, "{\"action\":\"REGISTRATION\",\"type\":\"PIN\"}");
        browser.post(PIN_REPLY, pin("REGISTRATION", "1234"));
        browser.post(PIN_REPLY, pin("CONFIRM_REGISTRATION", "1234"));
        // The register reply with this test's public key ties the device to the account, so later
        // device logins can be checked against that key.
        browser.get(registerReply(device));
        return device;
    }

    /** Asks for the challenge on the device login page and answers it signed. */
    private String signed(Browser browser, String device) {
        // The answer redirects to /auth/device with the challenge in the query, and that exact
        // challenge text is signed and sent back.
        String ask = location(browser.post("/auth/device/login", LOGIN_PIN));
        assertThat(ask).startsWith(BASE + "/auth/device?challenge=").endsWith("&login=mobile&type=PIN");
        return location(browser.get(reply(device, sign(query(ask, "challenge")))));
    }

    private String registerReply(String device) {
        // The public key goes in its standard X.509 encoded form, base64url without padding.
        return "/auth/device/register/reply?instance_id=" + device + "&type=PIN&public_key="
                + b64(key.getPublic().getEncoded());
    }

    private static String reply(String device, String signature) {
        // The signature is already base64url from sign, so it goes into the query without further
        // encoding.
        return "/auth/device/reply?instance_id=" + device + "&login=mobile&type=PIN&challenge_signature=" + signature;
    }

    private static String pin(String action, String pin) {
        return "{\"action\":\"" + action + "\",\"pin\":\"" + pin + "\"}";
    }

    /**
     * Asserts a 400 first, so every error-message check also checks the status.
     */
    private static String message(EntityExchangeResult<byte[]> result) {
        assertThat(result.getStatus().value()).isEqualTo(400);
        return body(result);
    }

    private String sign(String text) {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(key.getPrivate());
            // The challenge string is signed as its UTF-8 bytes.
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            return b64(signature.sign());
        } catch (GeneralSecurityException e) {
            // The checked exception is wrapped as unchecked so the helper can be used inline while
            // building URLs.
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] bytes) {
        // The URL-safe alphabet without '=' padding lets the value go into a query string
        // unchanged.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
