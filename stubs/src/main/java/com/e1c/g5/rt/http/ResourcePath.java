package com.e1c.g5.rt.http;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the platform's HTTP library: a slash-separated resource path.
 */
public final class ResourcePath {

    private final List<String> segments;

    private ResourcePath(List<String> segments) {
        this.segments = segments;
    }

    /**
     * @param path path such as {@code "static/app.js"}; empty segments are dropped
     * @return the parsed path
     */
    public static ResourcePath parse(String path) {
        return new ResourcePath(Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toList());
    }

    /**
     * @return the extension of the last segment in lower case, or "" when it has none
     */
    public String extension() {
        if (segments.isEmpty()) {
            return "";
        }
        String last = segments.get(segments.size() - 1);
        int dot = last.lastIndexOf('.');
        return dot < 0 ? "" : last.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
    }
}
