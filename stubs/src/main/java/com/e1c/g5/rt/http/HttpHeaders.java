package com.e1c.g5.rt.http;

/**
 * Stand-in for the platform's HTTP library: HTTP headers; nothing reads them, so no value is kept.
 */
public final class HttpHeaders implements IHttpHeaders {

    /**
     * @param caseSensitive whether header names differing only in case are different headers
     */
    public HttpHeaders(boolean caseSensitive) {
    }

    @Override
    public void set(String name, String value) {
    }

    @Override
    public void add(String name, Object value) {
    }
}
