package com.e1c.g5.rt.http;

/**
 * Stand-in for the platform's HTTP library: a response cookie.
 *
 * @param name  the cookie name
 * @param value the cookie value
 */
public record Cookie(String name, String value) {
}
