/*
 * Collects the request path strings of the auth web app as constants, grouped into OIDC, logout,
 * login with second factor, accounts, activation and mobile device flows. The class cannot be
 * instantiated.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal;

public final class UrlPaths {
    public static final String OIDC = "/oidc";
    /**
     * Written out literally rather than built from OIDC, so editing OIDC does not change it.
     */
    public static final String OIDC_TOKEN = "/oidc/token";

    //Utility
    public static final String LOGOUT = "/logout";

    //Login
    public static final String LOGIN = "/login";
    /**
     * The login subpaths repeat "/login" by hand, so changing LOGIN leaves them as they are.
     */
    public static final String LOGIN_PASSWORD = "/login/password";
    public static final String LOGIN_PASSWORD_RESTORE = "/login/password/restore";
    public static final String LOGIN_PASSWORD_CHANGE = "/login/password/change";
    /**
     * The second-factor paths sit at the root, not under "/login".
     */
    public static final String TWO_FA_SMS = "/2fa/sms";
    public static final String TWO_FA_MAIL = "/2fa/mail";
    public static final String LOGIN_PASSWORD_MODEL = "/login/password/model";
    public static final String LOGIN_AD = "/login/ad";
    public static final String NEGOTIATE = "/negotiate";
    public static final String NEGOTIATE_CONTINUE = "negotiate/continue";

    public static final String ACCOUNTS = "/accounts";

    //Activation
    public static final String ACTIVATE = "/activate";
    /**
     * Like the login paths, the activation subpaths are literal and do not follow ACTIVATE if it
     * changes.
     */
    public static final String ACTIVATE_VERIFY = "/activate/verify";
    public static final String ACTIVATE_CONTINUE = "/activate/continue";
    public static final String ACTIVATE_EMAIL_RETRY = "/activate/email/retry";
    public static final String ACTIVATE_SMS_RETRY = "/activate/sms/retry";
    public static final String PASSWORD = "/password";

    //Mobile
    public static final String DEVICE = "/device";
    /**
     * Built by concatenating constants, so they are still compile-time constants. For example,
     * DEVICE_REGISTER_REPLY resolves to "/device/register/reply". Changing DEVICE moves every
     * device path, but classes that use them must be recompiled to see the new value.
     */
    public static final String DEVICE_LOGIN = DEVICE + "/login";
    public static final String DEVICE_REPLY = DEVICE + "/reply";
    public static final String DEVICE_REGISTER = DEVICE + "/register";
    public static final String DEVICE_REGISTER_REPLY = DEVICE_REGISTER + "/reply";
    public static final String DEVICE_REGISTER_QUESTION = DEVICE_REGISTER + "/question";
    public static final String DEVICE_PIN_GENERATION = DEVICE + "/pin/generation";
    public static final String DEVICE_PIN_CONFIRMATION = DEVICE + "/pin/confirmation";
    public static final String DEVICE_PIN_REPLY = DEVICE + "/pin/reply";

    /**
     * The private constructor blocks instantiation of this constants-only holder.
     */
    private UrlPaths() {

    }
}
