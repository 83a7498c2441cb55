package com.e1c.g5rt.server.webflux.support.proxy;

import java.net.URI;

import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * Stand-in for the platform's proxy support: the front URI of requests made under
 * {@code /applications/...}; here they pass the same front proxy as every other request.
 */
public final class ApplicationProxyResolver {

    private final ProxyResolver proxyResolver;

    /**
     * @param proxyResolver resolver of the front proxy
     */
    public ApplicationProxyResolver(ProxyResolver proxyResolver) {
        this.proxyResolver = proxyResolver;
    }

    /**
     * @param request the request
     * @return {@code scheme://host[:port]} the client used
     */
    public URI resolveUri(ServerHttpRequest request) {
        return proxyResolver.resolveUri(request);
    }
}
