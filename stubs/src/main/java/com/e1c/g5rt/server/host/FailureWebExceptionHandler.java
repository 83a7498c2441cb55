package com.e1c.g5rt.server.host;

import com.e1c.g5rt.exceptions.model.ExceptionErrorId;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.UnauthorizedException;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorResponse;
import com.e1c.g5rt.server.webflux.support.failures.mapping.FailureHandler;
import com.e1c.g5rt.server.webflux.support.failures.mapping.FailureMappingRegistry;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebExceptionHandler;

import reactor.core.Exceptions;
import reactor.core.publisher.Mono;

/**
 * Stand-in for the platform's WebFlux failure support: answers every failure of a request with the
 * status and {@link ErrorResponse} JSON of its {@link FailureMappingRegistry} entry; failures
 * without one keep the status of a {@link ResponseStatusException}, or get 500.
 */
@Component("Host.FailureWebExceptionHandler")
@Order(-2)
public final class FailureWebExceptionHandler implements WebExceptionHandler {

    private static final Logger LOG = LoggerFactory.getLogger(FailureWebExceptionHandler.class);
    private static final List<Locale> DEFAULT_LOCALES = List.of(Locale.forLanguageTag("ru"));

    private final FailureMappingRegistry registry;
    private final ObjectMapper objectMapper;

    /**
     * @param registry     failure mappings
     * @param objectMapper writer of the JSON body
     */
    public FailureWebExceptionHandler(FailureMappingRegistry registry, ObjectMapper objectMapper) {
        this.registry = registry;
        this.objectMapper = objectMapper;
    }

    @Override
    public Mono<Void> handle(ServerWebExchange exchange, Throwable error) {
        ServerHttpResponse response = exchange.getResponse();
        if (response.isCommitted()) {
            return Mono.error(error);
        }
        Throwable failure = Exceptions.unwrap(error);
        Optional<FailureHandler> handler = registry.find(failure);
        ResponseEntity<ErrorResponse> answer = handler
                .map(h -> h.handle(failure, locales(exchange), exchange))
                .orElseGet(() -> unmapped(failure));
        boolean serverError = handler.map(h -> h.isServerError(failure))
                .orElse(answer.getStatusCode().is5xxServerError());
        if (serverError) {
            LOG.error("{} {} failed", exchange.getRequest().getMethod(), exchange.getRequest().getPath(), failure);
        } else {
            LOG.debug("{} {} answered {}", exchange.getRequest().getMethod(), exchange.getRequest().getPath(),
                    answer.getStatusCode(), failure);
        }

        response.setStatusCode(answer.getStatusCode());
        response.getHeaders().putAll(answer.getHeaders());
        if (failure instanceof UnauthorizedException unauthorized) {
            unauthorized.getChallenges().forEach(c -> response.getHeaders().add(HttpHeaders.WWW_AUTHENTICATE, c));
        }
        if (answer.getBody() == null) {
            return response.setComplete();
        }
        byte[] json;
        try {
            json = objectMapper.writeValueAsBytes(answer.getBody());
        } catch (JsonProcessingException e) {
            return Mono.error(e);
        }
        response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
        return response.writeWith(Mono.just(response.bufferFactory().wrap(json)));
    }

    private static List<Locale> locales(ServerWebExchange exchange) {
        try {
            List<Locale> locales = exchange.getRequest().getHeaders().getAcceptLanguageAsLocales();
            return locales.isEmpty() ? DEFAULT_LOCALES : locales;
        } catch (IllegalArgumentException malformedHeader) {
            return DEFAULT_LOCALES;
        }
    }

    private static ResponseEntity<ErrorResponse> unmapped(Throwable failure) {
        HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
        HttpHeaders headers = new HttpHeaders();
        String reason = null;
        if (failure instanceof ResponseStatusException statusFailure) {
            status = Optional.ofNullable(HttpStatus.resolve(statusFailure.getStatusCode().value())).orElse(status);
            headers.putAll(statusFailure.getHeaders());
            reason = statusFailure.getReason();
        }
        HttpStatus mapped = status;
        ErrorResponse body = ErrorResponse.builder(() -> mapped)
                .message(reason)
                .errorId(ExceptionErrorId.generateErrorId())
                .build();
        return new ResponseEntity<>(body, headers, status);
    }
}
