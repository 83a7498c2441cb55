/**
 * Declares the auth manager web app module. Internal packages are opened for deep reflection, each
 * to a chosen set of Spring, Jackson, lifecycle and i18n modules. Other required modules supply
 * HTTP, security, auth flows and utilities. No package is exported, so other modules cannot
 * compile against these classes; access is reflective only.
 */
module com.e1c.g5rt.server.authmanager.webapp {
    // Unqualified, so every module may reflect on the templates package, and resources placed in
    // it are not encapsulated.
    opens com.e1c.g5rt.server.authmanager.webapp.internal.templates;
    // Opens the package holding AuthFailureMapper and IMessageList. Spring can then call the
    // mapper's package-private constructor, and the i18n module can reach IMessageList
    // reflectively.
    opens com.e1c.g5rt.server.authmanager.webapp.internal to
            spring.context,
            spring.beans,
            spring.core,
            spring.web,
            spring.webflux,
            com.e1c.chassis.app.lifecycle,
            com.e1c.g5i18n;
    opens com.e1c.g5rt.server.authmanager.webapp.internal.service to
            spring.context,
            spring.beans,
            spring.core,
            spring.web;
    // The controllers are also opened to Jackson, so it can reach their fields and nested types.
    opens com.e1c.g5rt.server.authmanager.webapp.internal.controllers to
            spring.context,
            spring.beans,
            spring.core,
            com.e1c.chassis.app.lifecycle,
            com.fasterxml.jackson.databind,
            spring.webflux;
    opens com.e1c.g5rt.server.authmanager.webapp.internal.handlers to
            spring.context,
            spring.beans,
            spring.core,
            spring.web,
            spring.webflux,
            com.e1c.chassis.app.lifecycle,
            com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson to
            spring.context,
            spring.beans,
            spring.core;
    // These two DTO packages are opened only to Jackson, so Spring modules cannot reflect on them.
    opens com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.server.authmanager.webapp.internal.dto.init to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.server.authmanager.webapp.internal.legacy to spring.beans, spring.core, spring.context;
    // Opened to spring.beans alone, so any other Spring module reflecting on session classes would
    // be denied.
    opens com.e1c.g5rt.server.authmanager.webapp.internal.session to spring.beans;
    opens com.e1c.g5rt.server.authmanager.webapp.internal.dto to
            com.e1c.chassis.app.lifecycle,
            com.fasterxml.jackson.databind,
            spring.beans,
            spring.context,
            spring.core,
            spring.webflux;
    opens com.e1c.g5rt.server.authmanager.webapp.internal.dto.localaccount to
            com.e1c.chassis.app.lifecycle,
            com.fasterxml.jackson.databind,
            spring.beans,
            spring.context,
            spring.core,
            spring.webflux;

    // Plain requires makes these modules readable here but not to modules that read this one.
    requires spring.context;
    requires spring.web;
    requires spring.webflux;

    // TODO: why we need this?
    requires spring.beans;
    requires spring.core;

    requires com.fasterxml.jackson.core;
    requires com.fasterxml.jackson.databind;
    requires com.fasterxml.jackson.annotation;
    requires com.fasterxml.jackson.datatype.jdk8;
    requires spring.boot;
    requires spring.boot.autoconfigure;

    requires com.e1c.chassis.app.lifecycle.api;
    requires com.e1c.g5rt.bytes;
    requires com.e1c.annotations;
    requires org.slf4j;
    requires com.google.common;
    requires error.prone.annotations;
    requires reactor.core;
    requires org.reactivestreams;
    requires g5rt.http;
    requires com.e1c.g5rt.appengine.core.http.espi;

    // Transitive, so any module requiring this web app also reads the app API module without
    // declaring it.
    requires transitive com.e1c.g5rt.server.authmanager.app.api;
    requires com.e1c.g5rt.server.authmanager.domain;
    // The auth flow modules (app, repo, ESIA, negotiate, CAS, SMS, mail) must all resolve at
    // startup for this module to load.
    requires com.e1c.g5rt.server.authmanager.app;
    requires com.e1c.g5rt.server.authmanager.repo;
    requires com.e1c.g5rt.server.authmanager.esia;
    requires com.e1c.g5rt.server.authmanager.negotiate;
    requires com.e1c.g5rt.server.authmanager.cas;
    requires com.e1c.g5rt.server.authmanager.sms;
    requires com.e1c.g5rt.server.authmanager.mail;

    requires com.e1c.g5i18n;
    requires com.e1c.g5rt.appengine.core.variant.shared;
    requires com.e1c.g5rt.utils.common;
    requires jjwt;

    requires com.e1c.g5rt.server.http.server;
    requires com.e1c.g5rt.server.instance.lifecycle;
    requires com.e1c.g5rt.server.templates;
    requires com.e1c.g5rt.server.auth.oidc;
    requires com.e1c.g5rt.usermanager.api;

    // Spring Security config and web are read for compile and run time; none of the internal
    // packages is opened to them.
    requires spring.security.config;
    requires spring.security.web;
    requires com.e1c.g5rt.server.webflux.support;
}
