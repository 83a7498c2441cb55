package com.e1c.g5rt.server.http.server.webapps;

/**
 * Stand-in for the server's web application registry: a web application bean.
 */
public interface WebApplication {

    /** @return what the server needs to know about the application */
    WebAppDescriptor getDescriptor();
}
