package com.e1c.g5rt.usermanager.api;

/**
 * Stand-in for the user manager API: an ESIA message could not be signed or its signature did not verify.
 */
public final class EsiaCryptoException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
