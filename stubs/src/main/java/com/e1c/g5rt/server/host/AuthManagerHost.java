package com.e1c.g5rt.server.host;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Stand-in for the application server that hosts the sign-in web app: a Spring Boot application
 * serving the web app's controllers on Netty.
 */
@SpringBootApplication(scanBasePackages = {"com.e1c.g5rt.server.authmanager", "com.e1c.g5rt.server.host"})
public class AuthManagerHost {

    /**
     * Starts the server.
     *
     * @param args Spring Boot arguments, e.g. {@code --server.port=9090}
     */
    public static void main(String[] args) {
        SpringApplication.run(AuthManagerHost.class, args);
    }
}
