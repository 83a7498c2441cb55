package com.e1c.g5rt.server.authmanager.app.internal.delivery;

import com.e1c.g5rt.server.authmanager.mail.MailGateway;
import com.e1c.g5rt.server.authmanager.sms.SmsGateway;
import com.e1c.g5rt.usermanager.api.IUserList;

import org.springframework.stereotype.Component;

/**
 * Sends a text to a telephone or e-mail through the priority gateway of a user list.
 */
@Component("AuthManager.ContactMessenger")
public final class ContactMessenger {

    private final SmsGateway smsGateway;
    private final MailGateway mailGateway;

    public ContactMessenger(SmsGateway smsGateway, MailGateway mailGateway) {
        this.smsGateway = smsGateway;
        this.mailGateway = mailGateway;
    }

    /**
     * Tells whether the list has a gateway for telephones (SMS) or e-mails.
     */
    public static boolean canSend(IUserList list, boolean telephone) {
        var capabilities = list.capabilities();
        return (telephone ? capabilities.prioritySmsGateway() : capabilities.prioritySmtpGateway()) != null;
    }

    /**
     * Sends the text by SMS (telephone) or mail; false when the list has no such gateway.
     */
    public boolean send(IUserList list, boolean telephone, String contact, String subject, String text) {
        var capabilities = list.capabilities();
        if (telephone && capabilities.prioritySmsGateway() != null) {
            smsGateway.send(capabilities.prioritySmsGateway(), contact, text);
            return true;
        }
        if (!telephone && capabilities.prioritySmtpGateway() != null) {
            mailGateway.send(capabilities.prioritySmtpGateway(), contact, subject, text);
            return true;
        }
        return false;
    }
}
