package com.e1c.g5rt.usermanager.api;

import com.e1c.annotations.Nullable;

/**
 * Stand-in for the user manager API: a user's second factor setting.
 */
public interface ISecondFactorAuthentication {

    /** Whether every sign-in of the user asks for a second factor. */
    boolean isUseAlways();

    /** The channel of the user's second factor, or null when none is chosen. */
    @Nullable
    SecondFactorType type();
}
