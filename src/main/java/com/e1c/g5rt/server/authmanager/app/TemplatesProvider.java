package com.e1c.g5rt.server.authmanager.app;

import com.e1c.g5rt.server.templates.Template;

/**
 * Gives the templates of a web application by name.
 */
public interface TemplatesProvider {

    /**
     * Returns the template with the given name.
     */
    Template getTemplate(String name);
}
