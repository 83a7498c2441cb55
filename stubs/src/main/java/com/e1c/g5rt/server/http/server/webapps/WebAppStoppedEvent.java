package com.e1c.g5rt.server.http.server.webapps;

import org.springframework.context.ApplicationEvent;

/**
 * Stand-in for the server's web application registry: a web application has stopped.
 */
public final class WebAppStoppedEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    private final String name;

    /**
     * @param source the application
     * @param name   application name
     */
    public WebAppStoppedEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    /** @return application name */
    public String getName() {
        return name;
    }
}
