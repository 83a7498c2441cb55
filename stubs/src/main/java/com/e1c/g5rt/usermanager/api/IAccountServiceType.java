package com.e1c.g5rt.usermanager.api;

import com.e1c.annotations.Nullable;

/**
 * Stand-in for the user manager API: names one account service (its kind and id; null or "" is the default one).
 */
public interface IAccountServiceType {

    AccountServiceType serviceType();

    @Nullable
    String serviceId();
}
