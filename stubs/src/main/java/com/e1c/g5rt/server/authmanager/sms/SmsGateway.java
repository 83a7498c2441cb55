package com.e1c.g5rt.server.authmanager.sms;

import com.e1c.g5rt.usermanager.api.IUserListGateway;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the SMS gateway: instead of sending, logs each message (logger "authmanager.sms", INFO) so
 * a tester can read the code in it.
 */
@Component("AuthManager.SmsGateway")
public final class SmsGateway {

    private static final Logger LOG = LoggerFactory.getLogger("authmanager.sms");

    public void send(IUserListGateway gateway, String telephone, String text) {
        LOG.info("SMS via {} to {}: {}", gateway.name(), telephone, text);
    }
}
