package com.e1c.g5rt.server.templates;

/**
 * Stand-in for the server's template engine: a named value that fills {@code ${NAME}} in a template.
 *
 * @param name  parameter name
 * @param value value, written by its {@code toString()}
 */
public record TemplateParam(String name, Object value) {
}
