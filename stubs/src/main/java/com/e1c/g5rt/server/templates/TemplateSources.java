package com.e1c.g5rt.server.templates;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the server's template engine: template sources.
 */
public final class TemplateSources {

    private TemplateSources() {
    }

    /**
     * @param owner class whose resources hold the templates
     * @param path  resource folder; absolute when it starts with "/"
     * @return a source reading UTF-8 templates from that folder on each call
     */
    public static TemplateSource fromResources(Class<?> owner, String path) {
        String folder = path.endsWith("/") ? path : path + "/";
        return name -> {
            if (name.contains("..")) {
                return null;
            }
            try (InputStream in = owner.getResourceAsStream(folder + name)) {
                return in == null ? null : new Template(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
