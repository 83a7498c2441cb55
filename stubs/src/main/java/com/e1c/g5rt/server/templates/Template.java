package com.e1c.g5rt.server.templates;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.web.util.HtmlUtils;

/**
 * Stand-in for the server's template engine: text whose {@code ${NAME}} placeholders are filled
 * with HTML-escaped parameter values; a placeholder without a value stays as written.
 */
public final class Template {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Za-z0-9_.-]+)}");

    private final String text;

    /**
     * @param text template text
     */
    public Template(String text) {
        this.text = text;
    }

    /**
     * @param params values by parameter name
     * @return the filled text
     */
    public String render(Map<String, ?> params) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            Object value = params.get(matcher.group(1));
            String replacement = value == null ? matcher.group() : HtmlUtils.htmlEscape(value.toString());
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
