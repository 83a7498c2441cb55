package com.e1c.g5rt.server.authmanager.domain.login;

import com.e1c.g5rt.server.authmanager.domain.auth.InvalidAuthRequestException;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * The login a user typed, classified as a login name, an e-mail address or a telephone number.
 * Its text form is the typed text, which {@link #create(String)} reads back.
 */
public final class LoginEventFactory implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Pattern TELEPHONE = Pattern.compile("\\+?[0-9][0-9 ()\\-]{4,}");

    private final String text;
    private final LoginType type;

    private LoginEventFactory(String text, LoginType type) {
        this.text = text;
        this.type = type;
    }

    /**
     * Text with "@" is an e-mail address, digits (with an optional leading "+", spaces, brackets
     * and dashes) a telephone number, anything else a login name.
     */
    public static LoginEventFactory create(String text) {
        if (text == null) {
            throw new InvalidAuthRequestException("No login was given");
        }
        String login = text.trim();
        LoginType type = login.contains("@") ? LoginType.EMAIL
                : TELEPHONE.matcher(login).matches() ? LoginType.TELEPHONE : LoginType.LOGIN;
        return new LoginEventFactory(login, type);
    }

    public LoginType type() {
        return type;
    }

    /**
     * The login name, or null when the text is of another kind.
     */
    public LoginName getLogin() {
        return type == LoginType.LOGIN ? LoginName.of(text) : null;
    }

    /**
     * The e-mail address, or null when the text is of another kind.
     */
    public EmailAddress getEmail() {
        return type == LoginType.EMAIL ? EmailAddress.of(text) : null;
    }

    /**
     * The telephone number, or null when the text is of another kind.
     */
    public PhoneNumber getTelephone() {
        return type == LoginType.TELEPHONE ? PhoneNumber.of(text) : null;
    }

    @Override
    public String toString() {
        return text;
    }
}
