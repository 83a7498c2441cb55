package com.e1c.g5rt.server.host;

import com.e1c.g5rt.server.authmanager.app.TemplatesProvider;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.config.ViewResolverRegistry;
import org.springframework.web.reactive.config.WebFluxConfigurer;

/**
 * Stand-in for the application server's page rendering: registers the template view resolver.
 */
@Configuration("Host.WebConfiguration")
public class HostWebConfiguration implements WebFluxConfigurer {

    private final TemplatesProvider templates;

    /**
     * @param templates the web app's templates
     */
    public HostWebConfiguration(TemplatesProvider templates) {
        this.templates = templates;
    }

    @Override
    public void configureViewResolvers(ViewResolverRegistry registry) {
        registry.viewResolver(new TemplateViewResolver(templates));
    }
}
