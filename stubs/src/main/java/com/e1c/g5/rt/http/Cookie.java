package com.e1c.g5.rt.http;

/**
 * Stand-in for the platform's HTTP library: a response cookie.
 */
public final class Cookie {
}
