/*
 * Turns any failure into an HTTP error response whose status always comes from the single injected
 * ErrorMapping. handle asks buildErrorBody for a body holding a fresh error id, the raw message
 * and, when one resolves for the caller's locales, a localized message. It then logs that body
 * with the failure attached and wraps it in a ResponseEntity. isServerError reads the same status,
 * so it agrees with what handle returns.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.exceptions.model.ExceptionErrorId;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.LocalizedMessage;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorMapping;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorResponse;
import com.e1c.g5rt.server.webflux.support.failures.mapping.FailureHandler;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.server.ServerWebExchange;

public class AuthFailureMapper implements FailureHandler {
    private static final Logger LOG = LoggerFactory.getLogger("AuthManager.Exception");
    private final ErrorMapping mapper;


    /**
     * Package-private, so code outside this package cannot construct it directly; one mapping per
     * instance means every failure it handles gets the same status.
     */
    AuthFailureMapper(ErrorMapping mapper) {
        this.mapper = mapper;
    }

    @Nonnull
    @Override
    public ResponseEntity<ErrorResponse> handle(Throwable failure,
                                                List<Locale> locales,
                                                @Nullable ServerWebExchange context) {
        ErrorResponse body = buildErrorBody(failure, locales);
        // The guard skips building the concatenated log string when info logging is off.
        if (LOG.isInfoEnabled()) {
            LOG.info(body.getMessage() + " Error id=" + body.getErrorId(), failure);
        }
        return new ResponseEntity<>(body, mapper.getStatus());
    }

    @Override
    public boolean isServerError(Throwable failure) {
        // The failure argument is ignored; the answer depends only on the configured status, e.g.
        // a 500 mapping gives true for every failure.
        return mapper.getStatus().is5xxServerError();
    }

    @Nonnull
    private ErrorResponse buildErrorBody(Throwable failure, List<Locale> locales) {
        // A new id per call, and the same id goes into both the log line and the response body, so
        // a client's report can be matched to the log entry.
        String errorId = ExceptionErrorId.generateErrorId();
        ErrorResponse.Builder builder = ErrorResponse.builder(mapper)
                .exception(failure)
                .message(failure.getMessage())
                .errorId(errorId);
        final LocalizedMessage result =
                LocalizedMessage.resolve(failure::getLocalizedMessage, locales);
        // When no localized text resolves for the given locales, the localized message and locale
        // stay unset and the body carries only the plain message.
        if (result.isResolved()) {
            builder.localizedMessage(result.getMessage())
                    .locale(result.getLocale());
        }
        return builder.build();
    }
}
