package com.e1c.g5rt.server.host;

import com.e1c.g5.rt.http.errors.BadRequestException;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.AuthFailureException;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.LocalizedException;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.ServiceNotFoundException;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.UnauthorizedException;
import com.e1c.g5rt.server.webflux.support.failures.mapping.FailureMappingRegistry;
import com.e1c.g5rt.server.webflux.support.failures.mapping.FailureMappings;
import com.e1c.g5rt.server.webflux.support.proxy.ApplicationProxyResolver;
import com.e1c.g5rt.server.webflux.support.proxy.ProxyResolver;
import com.e1c.g5rt.server.webflux.support.proxy.ProxyUrlResolver;
import com.e1c.g5rt.usermanager.memory.InMemoryUserManager;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Clock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;

import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * Stand-in for the application server's shared services: the beans the web app takes from its host.
 */
@Configuration("Host.Configuration")
public class HostConfiguration {

    /** Classpath resource the user manager is seeded from. */
    static final String USER_DATA = "usermanager-data.json";

    /**
     * @return the scheduler the controllers run blocking work on
     */
    @Bean(name = "Host.Scheduler", destroyMethod = "")
    Scheduler scheduler() {
        return Schedulers.boundedElastic();
    }

    /**
     * @return resolver of the front proxy's scheme, host and port
     */
    @Bean("Host.ProxyResolver")
    ProxyResolver proxyResolver() {
        return new ProxyResolver();
    }

    /**
     * @param proxyResolver resolver of the front proxy
     * @return resolver for requests under /applications
     */
    @Bean("Host.ApplicationProxyResolver")
    ApplicationProxyResolver applicationProxyResolver(ProxyResolver proxyResolver) {
        return new ApplicationProxyResolver(proxyResolver);
    }

    /**
     * @param proxyResolver resolver of the front proxy
     * @return resolver of this server's base URL
     */
    @Bean("Host.ProxyUrlResolver")
    ProxyUrlResolver proxyUrlResolver(ProxyResolver proxyResolver) {
        return new ProxyUrlResolver(proxyResolver);
    }

    /**
     * @return the failure registry, holding the platform's own failures; the web app adds its own
     */
    @Bean("Host.FailureMappingRegistry")
    FailureMappingRegistry failureMappingRegistry() {
        FailureMappingRegistry registry = new FailureMappingRegistry();
        registry.register(LocalizedException.class, FailureMappings.BAD_REQUEST);
        registry.register(AuthFailureException.class, FailureMappings.UNAUTHORIZED);
        registry.register(UnauthorizedException.class, FailureMappings.UNAUTHORIZED);
        registry.register(ServiceNotFoundException.class, FailureMappings.NOT_FOUND);
        registry.register(BadRequestException.class, FailureMappings.BAD_REQUEST);
        return registry;
    }

    /**
     * @return the time service on the system clock
     */
    @Bean("Host.TimeService")
    ITimeService timeService() {
        return new SystemTimeService(Clock.systemUTC());
    }

    /**
     * @param environment settings that fill the {@code ${...}} placeholders of the data file
     * @return the user manager seeded from {@value #USER_DATA}
     * @throws IOException when the data file cannot be read
     */
    @Bean("Host.UserManager")
    InMemoryUserManager userManager(Environment environment) throws IOException {
        try (InputStream in = new ClassPathResource(USER_DATA).getInputStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return InMemoryUserManager.load(environment.resolvePlaceholders(text));
        }
    }
}
