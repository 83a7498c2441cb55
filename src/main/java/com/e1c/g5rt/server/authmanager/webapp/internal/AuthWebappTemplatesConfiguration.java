/*
 * Gives the app layer the webapp's templates: a Spring bean wraps a classpath template source
 * rooted at TEMPLATES_PATH in a small adapter implementing TemplatesProvider, and each getTemplate
 * call is passed straight to that source.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal;

import com.e1c.g5rt.server.authmanager.app.TemplatesProvider;
import com.e1c.g5rt.server.templates.Template;
import com.e1c.g5rt.server.templates.TemplateSource;
import com.e1c.g5rt.server.templates.TemplateSources;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration for auth manager webapp templates
 *
 */
@Configuration("AuthManager.AuthManagerWebappSpringConfiguration")
class AuthWebappTemplatesConfiguration {

    /**
     * Absolute path, with a leading slash, handed together with this class to the resource-based
     * template source.
     */
    private static final String TEMPLATES_PATH = "/com/e1c/g5rt/server/authmanager/webapp/internal/templates";

    /**
     * Bean for templates provider.
     *
     * @return templates provider backed by the webapp templates on the classpath
     */
    @Bean("AuthManager.AuthWebappTemplatesProvider")
    TemplatesProvider authWebappTemplatesProvider() {
        TemplateSource templateSource = TemplateSources.fromResources(AuthWebappTemplatesConfiguration.class, TEMPLATES_PATH);

        return new DelegatingTemplatesProvider(templateSource);
    }

    /**
     * Adapter with no caching or name checks of its own; lookups, including those for unknown
     * names, are left entirely to the template source.
     */
    private static class DelegatingTemplatesProvider implements TemplatesProvider {

        private final TemplateSource templateSource;

        DelegatingTemplatesProvider(TemplateSource templateSource) {
            this.templateSource = templateSource;
        }

        @Override
        public Template getTemplate(String name) {
            return templateSource.template(name);
        }
    }
}
