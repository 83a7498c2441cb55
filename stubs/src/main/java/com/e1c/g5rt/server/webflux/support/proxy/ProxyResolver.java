package com.e1c.g5rt.server.webflux.support.proxy;

import java.net.URI;

import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * Stand-in for the platform's proxy support: the scheme, host and port the client used, read from
 * the {@code X-Forwarded-Proto/Host/Port} headers of a front proxy when present, else from the request.
 */
public final class ProxyResolver {

    /**
     * @param request the request
     * @return {@code scheme://host[:port]}, port -1 when it is the scheme's default
     */
    public URI resolveUri(ServerHttpRequest request) {
        URI uri = request.getURI();
        HttpHeaders headers = request.getHeaders();
        String scheme = first(headers, "X-Forwarded-Proto", uri.getScheme());
        String host = uri.getHost();
        int port = uri.getPort();
        String forwardedHost = first(headers, "X-Forwarded-Host", null);
        if (forwardedHost != null) {
            URI parsed = URI.create("//" + forwardedHost);
            host = parsed.getHost();
            port = parsed.getPort();
        }
        String forwardedPort = first(headers, "X-Forwarded-Port", null);
        if (forwardedPort != null) {
            port = Integer.parseInt(forwardedPort);
        } else if (forwardedHost == null && headers.getFirst("X-Forwarded-Proto") != null) {
            port = -1;
        }
        if (port == 80 && "http".equalsIgnoreCase(scheme) || port == 443 && "https".equalsIgnoreCase(scheme)) {
            port = -1;
        }
        return URI.create(scheme + "://" + host + (port == -1 ? "" : ":" + port));
    }

    private static String first(HttpHeaders headers, String name, String fallback) {
        String value = headers.getFirst(name);
        if (value == null || value.isBlank()) {
            return fallback;
        }
        int comma = value.indexOf(',');
        return (comma < 0 ? value : value.substring(0, comma)).trim();
    }
}
