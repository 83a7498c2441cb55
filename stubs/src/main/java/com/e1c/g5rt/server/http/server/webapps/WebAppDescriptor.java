package com.e1c.g5rt.server.http.server.webapps;

/**
 * Stand-in for the server's web application registry: a web application's name, base path and
 * the session attributes it keeps.
 *
 * @param name               application name
 * @param basePath           path the application is served under
 * @param sessionAttribute   session attribute holding its state
 * @param principalAttribute session attribute holding the signed-in user
 */
public record WebAppDescriptor(String name, String basePath, String sessionAttribute, String principalAttribute) {

    /**
     * @param name application name
     * @return a builder
     */
    public static Builder builder(String name) {
        return new Builder(name);
    }

    /**
     * Builds a {@link WebAppDescriptor}.
     */
    public static final class Builder {

        private final String name;
        private String basePath = "";
        private String sessionAttribute;
        private String principalAttribute;

        private Builder(String name) {
            this.name = name;
        }

        /** @param value the base path; @return this */
        public Builder basePath(String value) {
            this.basePath = value;
            return this;
        }

        /** @param value the session attribute; @return this */
        public Builder sessionAttribute(String value) {
            this.sessionAttribute = value;
            return this;
        }

        /** @param value the principal attribute; @return this */
        public Builder principalAttribute(String value) {
            this.principalAttribute = value;
            return this;
        }

        /** @return the descriptor */
        public WebAppDescriptor build() {
            return new WebAppDescriptor(name, basePath, sessionAttribute, principalAttribute);
        }
    }
}
