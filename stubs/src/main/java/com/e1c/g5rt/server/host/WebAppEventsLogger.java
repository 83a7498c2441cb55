package com.e1c.g5rt.server.host;

import com.e1c.g5rt.server.http.server.webapps.WebAppDescriptor;
import com.e1c.g5rt.server.http.server.webapps.WebAppStartedEvent;
import com.e1c.g5rt.server.http.server.webapps.WebAppStoppedEvent;
import com.e1c.g5rt.server.http.server.webapps.WebApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the application server's web application registry: logs each web application that
 * starts, with its descriptor, and each that stops.
 */
@Component("Host.WebAppEventsLogger")
public final class WebAppEventsLogger {

    private static final Logger LOG = LoggerFactory.getLogger("webapps");

    private final ObjectProvider<WebApplication> applications;

    /**
     * @param applications the web application beans
     */
    public WebAppEventsLogger(ObjectProvider<WebApplication> applications) {
        this.applications = applications;
    }

    /**
     * @param event a web application has started
     */
    @EventListener
    public void started(WebAppStartedEvent event) {
        applications.orderedStream()
                .map(WebApplication::getDescriptor)
                .filter(descriptor -> descriptor.name().equals(event.getName()))
                .forEach(WebAppEventsLogger::log);
    }

    /**
     * @param event a web application has stopped
     */
    @EventListener
    public void stopped(WebAppStoppedEvent event) {
        LOG.info("Web application \"{}\" stopped", event.getName());
    }

    private static void log(WebAppDescriptor descriptor) {
        LOG.info("Web application \"{}\" started at /{} (session attribute \"{}\", principal attribute \"{}\")",
                descriptor.name(), descriptor.basePath(), descriptor.sessionAttribute(),
                descriptor.principalAttribute());
    }
}
