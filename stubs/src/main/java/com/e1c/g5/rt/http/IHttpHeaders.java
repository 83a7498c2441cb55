package com.e1c.g5.rt.http;

/**
 * Stand-in for the platform's HTTP library: a view of HTTP headers that can be changed.
 */
public interface IHttpHeaders {

    /**
     * Replaces every value of the header by one value.
     *
     * @param name  header name
     * @param value header value
     */
    void set(String name, String value);

    /**
     * Adds a value to the header.
     *
     * @param name  header name
     * @param value header value, written by its {@code toString()}
     */
    void add(String name, Object value);
}
