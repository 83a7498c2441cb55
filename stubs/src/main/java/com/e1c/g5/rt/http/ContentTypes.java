package com.e1c.g5.rt.http;

import java.util.Map;

/**
 * Stand-in for the platform's HTTP library: the Content-Type of a resource by its extension.
 */
public final class ContentTypes {

    private static final Map<String, String> BY_EXTENSION = Map.of("html", "text/html; charset=utf-8");

    private ContentTypes() {
    }

    /**
     * @param path resource path
     * @return the content type; {@code application/octet-stream} for unknown extensions
     */
    public static String getContentType(ResourcePath path) {
        return BY_EXTENSION.getOrDefault(path.extension(), "application/octet-stream");
    }
}
