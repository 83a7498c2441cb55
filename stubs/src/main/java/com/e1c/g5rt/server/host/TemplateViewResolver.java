package com.e1c.g5rt.server.host;

import com.e1c.g5rt.server.authmanager.app.TemplatesProvider;
import com.e1c.g5rt.server.authmanager.webapp.internal.AuthManagerWebApp;
import com.e1c.g5rt.server.templates.Template;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.reactive.result.view.RedirectView;
import org.springframework.web.reactive.result.view.View;
import org.springframework.web.reactive.result.view.ViewResolver;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Stand-in for the application server's page rendering: view names {@code "/authmanager/<template>"}
 * render the web app's template with the model as its parameters; {@code "redirect:<url>"} redirects;
 * a handler that completes with no view (its default view name) gets an empty answer.
 */
final class TemplateViewResolver implements ViewResolver {

    private static final String PREFIX = "/" + AuthManagerWebApp.WEB_APP_NAME + "/";
    private static final String REDIRECT = "redirect:";

    private static final View NO_VIEW = new View() {
        @Override
        public List<MediaType> getSupportedMediaTypes() {
            return List.of(MediaType.ALL);
        }

        @Override
        public Mono<Void> render(Map<String, ?> model, MediaType contentType, ServerWebExchange exchange) {
            return exchange.getResponse().setComplete();
        }
    };

    private final TemplatesProvider templates;

    /**
     * @param templates the web app's templates
     */
    TemplateViewResolver(TemplatesProvider templates) {
        this.templates = templates;
    }

    @Override
    public Mono<View> resolveViewName(String viewName, Locale locale) {
        if (viewName.startsWith(REDIRECT)) {
            return Mono.just(new RedirectView(viewName.substring(REDIRECT.length())));
        }
        if (!viewName.startsWith(PREFIX)) {
            return Mono.just(NO_VIEW);
        }
        return Mono.justOrEmpty(templates.getTemplate(viewName.substring(PREFIX.length())))
                .map(TemplateView::new);
    }

    /**
     * An HTML page made from a template.
     */
    private static final class TemplateView implements View {

        private static final MediaType HTML = new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8);

        private final Template template;

        TemplateView(Template template) {
            this.template = template;
        }

        @Override
        public List<MediaType> getSupportedMediaTypes() {
            return List.of(HTML);
        }

        @Override
        public Mono<Void> render(Map<String, ?> model, MediaType contentType, ServerWebExchange exchange) {
            byte[] page = template.render(model == null ? Map.of() : model).getBytes(StandardCharsets.UTF_8);
            ServerHttpResponse response = exchange.getResponse();
            response.getHeaders().setContentType(HTML);
            response.getHeaders().setCacheControl("no-store");
            return response.writeWith(Mono.just(response.bufferFactory().wrap(page)));
        }
    }
}
