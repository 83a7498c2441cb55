package com.e1c.g5rt.server.webflux.support.proxy;

import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * Stand-in for the platform's proxy support: URLs of this server as the client sees them, with the
 * path prefix of a front proxy ({@code X-Forwarded-Prefix}) when there is one.
 */
public final class ProxyUrlResolver {

    private final ProxyResolver proxyResolver;

    /**
     * @param proxyResolver resolver of the front proxy
     */
    public ProxyUrlResolver(ProxyResolver proxyResolver) {
        this.proxyResolver = proxyResolver;
    }

    /**
     * @param request the request
     * @return {@code scheme://host[:port][prefix]} without a trailing slash
     */
    public String resolveBaseUrl(ServerHttpRequest request) {
        return proxyResolver.resolveUri(request) + prefix(request);
    }

    /**
     * @param request the request
     * @param path    absolute path on this server, e.g. {@code "/auth/cas/logout"}
     * @return the path the client uses for it
     */
    public String buildPath(ServerHttpRequest request, String path) {
        return prefix(request) + (path.startsWith("/") ? path : "/" + path);
    }

    private static String prefix(ServerHttpRequest request) {
        String prefix = request.getHeaders().getFirst("X-Forwarded-Prefix");
        if (prefix == null || prefix.isBlank()) {
            return "";
        }
        prefix = prefix.split(",")[0].trim();
        while (prefix.endsWith("/")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        return prefix.isEmpty() || prefix.startsWith("/") ? prefix : "/" + prefix;
    }
}
