package com.e1c.g5rt.usermanager.api;

/**
 * Stand-in for the user manager API: the password of a local account.
 */
public interface IPasswordAuthentication {

    /** Whether a password is set, so the account can sign in with it. */
    boolean canAuthenticate();

    /** Whether the user must change the password at the next sign-in. */
    boolean changeRequired();

    boolean verify(String password);

    /** Sets the password and clears the change requirement. */
    void change(String newPassword);
}
