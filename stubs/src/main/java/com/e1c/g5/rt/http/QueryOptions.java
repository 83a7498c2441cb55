package com.e1c.g5.rt.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's HTTP library: query parameters in the order added.
 */
public final class QueryOptions {

    private final List<Map.Entry<String, String>> params = new ArrayList<>();

    /**
     * @param name  parameter name
     * @param value parameter value
     * @return this
     */
    public QueryOptions add(String name, String value) {
        params.add(Map.entry(name, value));
        return this;
    }

    /**
     * @return {@code "name=value&..."} with names and values form-encoded in UTF-8 (no leading
     *         separator: the caller joins it to a URI with '?' or '&'), or "" when empty
     */
    public String toParametersEncodedString() {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params) {
            query.append(query.length() == 0 ? "" : "&")
                    .append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
        }
        return query.toString();
    }
}
