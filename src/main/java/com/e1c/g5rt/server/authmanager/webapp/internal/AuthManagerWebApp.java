/*
 * Registers the auth manager as a web application with the HTTP server and announces its start and
 * stop through Spring application events. The descriptor fixes the app name, base path and the
 * session and principal attribute keys. Both lifecycle hooks belong to the
 * InfrastructureComponents-Serve group: the start event is published on activation and the stop
 * event on deactivation.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.g5rt.server.authmanager.webapp.internal.session.AuthManagerSessionContextFactory;
import com.e1c.g5rt.server.http.server.webapps.WebAppDescriptor;
import com.e1c.g5rt.server.http.server.webapps.WebAppStartedEvent;
import com.e1c.g5rt.server.http.server.webapps.WebAppStoppedEvent;
import com.e1c.g5rt.server.http.server.webapps.WebApplication;
import com.e1c.g5rt.server.instance.lifecycle.LifecycleLogging;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * AuthManager WebApp
 *
 */
@Component("AuthManager.AuthManagerWebApp")
public class AuthManagerWebApp implements WebApplication {

    /**
     * The same name goes into the descriptor and into both events, so the server and event
     * listeners refer to the app by one key.
     */
    public static final String WEB_APP_NAME = "authmanager";
    public static final String AUTH_PATH = "auth";
    /**
     * Package-private, unlike the two public constants above, and passed to the descriptor as the
     * session attribute key.
     */
    static final String AUTH_SESSION_NAME = "auth_session";

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private AuthManagerSessionContextFactory sessionManager;

    @LifecycleGroup("InfrastructureComponents-Serve")
    @Activate
    void publishStartEvent() {
        // The event carries this bean as its source together with the app name.
        this.eventPublisher.publishEvent(new WebAppStartedEvent(this, WEB_APP_NAME));
        LifecycleLogging.LOGGER.debug("\"{}\" application start event has been published.", WEB_APP_NAME);
    }

    @LifecycleGroup("InfrastructureComponents-Serve")
    @Deactivate
    void publishStopEvent() {
        this.eventPublisher.publishEvent(new WebAppStoppedEvent(this, WEB_APP_NAME));
        LifecycleLogging.LOGGER.debug("\"{}\" application stop event has been published.", WEB_APP_NAME);
    }

    @Nonnull
    @Override
    public WebAppDescriptor getDescriptor() {
        // Builds a new descriptor on each call; the principal attribute key is the literal
        // "principal", not a constant.
        return WebAppDescriptor
            .builder(WEB_APP_NAME)
            .basePath(AUTH_PATH)
            .sessionAttribute(AUTH_SESSION_NAME)
            .principalAttribute("principal")
            .build();
    }
}
