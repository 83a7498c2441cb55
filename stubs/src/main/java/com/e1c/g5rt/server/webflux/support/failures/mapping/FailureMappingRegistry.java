package com.e1c.g5rt.server.webflux.support.failures.mapping;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.exceptions.model.ExceptionErrorId;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.LocalizedMessage;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.ResponseEntity;
import org.springframework.web.server.ServerWebExchange;

/**
 * Stand-in for the platform's WebFlux failure support: failure classes and how each is answered.
 * A failure takes the registration of its own class or of its nearest registered superclass.
 */
public final class FailureMappingRegistry {

    private final Map<Class<? extends Throwable>, FailureHandler> handlers = new ConcurrentHashMap<>();

    /**
     * @param type    failure class (with its subclasses)
     * @param handler how to answer it
     */
    public void register(Class<? extends Throwable> type, FailureHandler handler) {
        handlers.put(type, handler);
    }

    /**
     * @param type    failure class (with its subclasses)
     * @param mapping its status; the body carries error id, message and localized message
     */
    public void register(Class<? extends Throwable> type, ErrorMapping mapping) {
        handlers.put(type, new MappingHandler(mapping));
    }

    /**
     * @param failure a failure
     * @return the handler registered for its class or nearest superclass
     */
    public Optional<FailureHandler> find(Throwable failure) {
        for (Class<?> type = failure.getClass(); type != null; type = type.getSuperclass()) {
            FailureHandler handler = handlers.get(type);
            if (handler != null) {
                return Optional.of(handler);
            }
        }
        return Optional.empty();
    }

    /**
     * Answers with a fixed status and the failure's texts.
     */
    private static final class MappingHandler implements FailureHandler {

        private final ErrorMapping mapping;

        MappingHandler(ErrorMapping mapping) {
            this.mapping = mapping;
        }

        @Override
        public ResponseEntity<ErrorResponse> handle(Throwable failure, List<Locale> locales,
                @Nullable ServerWebExchange exchange) {
            ErrorResponse.Builder body = ErrorResponse.builder(mapping)
                    .exception(failure)
                    .message(failure.getMessage())
                    .errorId(ExceptionErrorId.generateErrorId());
            LocalizedMessage localized = LocalizedMessage.resolve(failure::getLocalizedMessage, locales);
            if (localized.isResolved()) {
                body.localizedMessage(localized.getMessage()).locale(localized.getLocale());
            }
            return new ResponseEntity<>(body.build(), mapping.getStatus());
        }

        @Override
        public boolean isServerError(Throwable failure) {
            return mapping.getStatus().is5xxServerError();
        }
    }
}
