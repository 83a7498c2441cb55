package com.e1c.g5rt.server.authmanager.domain.auth;

/**
 * The code issuer as handlers that end a flow inject it.
 */
public interface AuthMethod2 extends AuthenticationMethod {
}
