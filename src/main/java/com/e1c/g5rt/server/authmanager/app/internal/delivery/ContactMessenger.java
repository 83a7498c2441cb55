package com.e1c.g5rt.server.authmanager.app.internal.delivery;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.server.authmanager.mail.MailGateway;
import com.e1c.g5rt.server.authmanager.sms.SmsGateway;
import com.e1c.g5rt.usermanager.api.IUserList;
import com.e1c.g5rt.usermanager.api.IUserListGateway;
import com.e1c.g5rt.usermanager.api.UserActivationType;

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
        return gateway(list, telephone) != null;
    }

    /**
     * Tells whether the list activates accounts by telephone (SMS) or e-mail and has the gateway
     * for it.
     */
    public static boolean canActivate(IUserList list, boolean telephone) {
        UserActivationType type = telephone ? UserActivationType.SMS : UserActivationType.EMAIL;
        return canSend(list, telephone) && list.capabilities().activations().stream()
                .anyMatch(a -> a.isEnabled() && a.activationType() == type);
    }

    /**
     * Sends the text by SMS (telephone) or mail; false when the list has no such gateway.
     */
    public boolean send(IUserList list, boolean telephone, String contact, String subject, String text) {
        IUserListGateway gateway = gateway(list, telephone);
        if (gateway == null) {
            return false;
        }
        if (telephone) {
            smsGateway.send(gateway, contact, text);
        } else {
            mailGateway.send(gateway, contact, subject, text);
        }
        return true;
    }

    @Nullable
    private static IUserListGateway gateway(IUserList list, boolean telephone) {
        var capabilities = list.capabilities();
        return telephone ? capabilities.prioritySmsGateway() : capabilities.prioritySmtpGateway();
    }
}
