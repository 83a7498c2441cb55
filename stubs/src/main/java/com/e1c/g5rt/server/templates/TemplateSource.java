package com.e1c.g5rt.server.templates;

import com.e1c.annotations.Nullable;

/**
 * Stand-in for the server's template engine: where templates are found by name.
 */
public interface TemplateSource {

    /**
     * @param name template file name, e.g. {@code "index.html"}
     * @return the template, or null when there is none of that name
     */
    @Nullable
    Template template(String name);
}
