package com.e1c.g5rt.server.webflux.support.failures.mapping;

import com.e1c.annotations.Nullable;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Locale;

/**
 * Stand-in for the platform's WebFlux failure support: the JSON body of an error response.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ErrorResponse {

    private final String errorId;
    @Nullable
    private final String message;
    @Nullable
    private final String localizedMessage;
    @Nullable
    private final Locale locale;

    private ErrorResponse(Builder builder) {
        this.errorId = builder.errorId;
        this.message = builder.message;
        this.localizedMessage = builder.localizedMessage;
        this.locale = builder.locale;
    }

    /**
     * @param mapping the failure's mapping; its status is the default message
     * @return a builder
     */
    public static Builder builder(ErrorMapping mapping) {
        return new Builder(mapping);
    }

    /** @return the id also written to the log */
    public String getErrorId() {
        return errorId;
    }

    /** @return the failure's message */
    @Nullable
    public String getMessage() {
        return message;
    }

    /** @return the failure's message in {@link #getLocale()} */
    @Nullable
    public String getLocalizedMessage() {
        return localizedMessage;
    }

    /** @return the locale of the localized message */
    @Nullable
    public Locale getLocale() {
        return locale;
    }

    /**
     * Builds an {@link ErrorResponse}.
     */
    public static final class Builder {

        private final ErrorMapping mapping;
        private String errorId;
        private String message;
        private String localizedMessage;
        private Locale locale;

        private Builder(ErrorMapping mapping) {
            this.mapping = mapping;
        }

        /** @param failure the failure, whose class names the error until a message is set; @return this */
        public Builder exception(Throwable failure) {
            if (message == null) {
                message = failure.getClass().getSimpleName();
            }
            return this;
        }

        /** @param value message; a null one keeps the earlier message; @return this */
        public Builder message(@Nullable String value) {
            if (value != null) {
                message = value;
            }
            return this;
        }

        /** @param value error id; @return this */
        public Builder errorId(String value) {
            errorId = value;
            return this;
        }

        /** @param value localized message; @return this */
        public Builder localizedMessage(String value) {
            localizedMessage = value;
            return this;
        }

        /** @param value locale of the localized message; @return this */
        public Builder locale(Locale value) {
            locale = value;
            return this;
        }

        /** @return the response; without a message the status's reason phrase is the message */
        public ErrorResponse build() {
            if (message == null) {
                message = mapping.getStatus().getReasonPhrase();
            }
            return new ErrorResponse(this);
        }
    }
}
