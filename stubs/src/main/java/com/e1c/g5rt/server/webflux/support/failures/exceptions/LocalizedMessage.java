package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import com.e1c.annotations.Nullable;
import com.e1c.g5.i18n.ILocalizedStringSupplier;

import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the platform's WebFlux failure support: a failure's text in one of the locales a
 * client accepts. Messages here exist in Russian only, so the text resolves when a client accepts
 * Russian, any language ("*") or names no language.
 */
public final class LocalizedMessage {

    private static final Locale RU = Locale.forLanguageTag("ru");

    @Nullable
    private final String message;
    @Nullable
    private final Locale locale;

    private LocalizedMessage(@Nullable String message, @Nullable Locale locale) {
        this.message = message;
        this.locale = locale;
    }

    /**
     * @param text    the failure's localized text
     * @param locales the client's locales, most preferred first
     * @return the resolved message, or an unresolved one when the text is empty or no locale fits
     */
    public static LocalizedMessage resolve(ILocalizedStringSupplier text, List<Locale> locales) {
        String value = text.get();
        if (value == null || value.isEmpty()) {
            return new LocalizedMessage(null, null);
        }
        if (locales.isEmpty()) {
            return new LocalizedMessage(value, RU);
        }
        for (Locale candidate : locales) {
            if (candidate.getLanguage().equals(RU.getLanguage())) {
                return new LocalizedMessage(value, candidate);
            }
            if (candidate.getLanguage().isEmpty() || "*".equals(candidate.getLanguage())) {
                return new LocalizedMessage(value, RU);
            }
        }
        return new LocalizedMessage(null, null);
    }

    /** @return whether a text was found */
    public boolean isResolved() {
        return message != null;
    }

    /** @return the text, or null when unresolved */
    @Nullable
    public String getMessage() {
        return message;
    }

    /** @return the text's locale, or null when unresolved */
    @Nullable
    public Locale getLocale() {
        return locale;
    }
}
