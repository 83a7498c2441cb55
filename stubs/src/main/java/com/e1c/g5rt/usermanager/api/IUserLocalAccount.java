package com.e1c.g5rt.usermanager.api;

import com.e1c.annotations.Nullable;

import java.util.Optional;

/**
 * Stand-in for the user manager API: a user's local account (login, password, contacts, PIN, devices).
 */
public interface IUserLocalAccount {

    String login();

    @Nullable
    String telephone();

    @Nullable
    String email();

    boolean isTelephoneConfirmed();

    boolean isEmailConfirmed();

    void confirmTelephone();

    void confirmEmail();

    /** Sets a new telephone; it is unconfirmed until {@link #confirmTelephone()}. */
    void setTelephone(String telephone);

    /** Sets a new e-mail; it is unconfirmed until {@link #confirmEmail()}. */
    void setEmail(String email);

    boolean isActive();

    void activate();

    boolean isPinCodeSet();

    void setPinCode(String pinCode);

    boolean verifyPinCode(String pinCode);

    void resetPinCode();

    Optional<IUserDevice> getDevice(String deviceId);

    IUserDeviceRegistration registerDevice(String deviceId);

    IPasswordAuthentication passwordAuthentication();
}
