package com.e1c.g5rt.server.authmanager.mail;

import com.e1c.g5rt.usermanager.api.IUserListGateway;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the mail (SMTP) gateway: instead of sending, logs each message (logger "authmanager.mail",
 * INFO) so a tester can read the code in it.
 */
@Component("AuthManager.MailGateway")
public final class MailGateway {

    private static final Logger LOG = LoggerFactory.getLogger("authmanager.mail");

    public void send(IUserListGateway gateway, String email, String subject, String text) {
        LOG.info("Mail via {} to {}: [{}] {}", gateway.name(), email, subject, text);
    }
}
