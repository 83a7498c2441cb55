package com.e1c.g5rt.usermanager.api;

import java.util.List;

/**
 * Stand-in for the user manager API: an ESIA account service of a user list.
 */
public interface IEsiaAccountServiceCapabilities extends IAccountServiceCapabilities {

    String clientId();

    String authorizationUrl();

    List<String> scopes();
}
