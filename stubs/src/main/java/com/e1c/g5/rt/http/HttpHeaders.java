package com.e1c.g5.rt.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the platform's HTTP library: HTTP headers kept in insertion order.
 */
public final class HttpHeaders implements IHttpHeaders {

    private final boolean caseSensitive;
    private final Map<String, List<String>> values = new LinkedHashMap<>();

    /**
     * @param caseSensitive whether header names differing only in case are different headers
     */
    public HttpHeaders(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    @Override
    public void set(String name, String value) {
        List<String> list = new ArrayList<>();
        list.add(value);
        values.put(key(name), list);
    }

    @Override
    public void add(String name, Object value) {
        values.computeIfAbsent(key(name), k -> new ArrayList<>()).add(String.valueOf(value));
    }

    private String key(String name) {
        return caseSensitive ? name : name.toLowerCase(Locale.ROOT);
    }
}
