package com.e1c.g5.i18n;

/**
 * Stand-in for the platform's i18n library: supplies a localized text when asked.
 */
@FunctionalInterface
public interface ILocalizedStringSupplier {

    /** @return the localized text */
    String get();
}
