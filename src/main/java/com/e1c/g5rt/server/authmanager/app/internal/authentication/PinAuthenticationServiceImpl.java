/*
 * Verifies a PIN against the user's local account and counts wrong entries per user id in memory.
 * A right PIN clears the count. The first and second wrong entries report 2 and 1 tries left. The
 * third clears the count, resets and saves the PIN, then throws.
 */
package com.e1c.g5rt.server.authmanager.app.internal.authentication;

import com.e1c.g5rt.server.authmanager.app.api.authentication.PinAttemptsExceededException;
import com.e1c.g5rt.server.authmanager.app.api.authentication.PinAuthenticationService;
import com.e1c.g5rt.server.authmanager.app.api.authentication.PinInvalidException;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Checks device PIN codes, allowing three wrong entries per user before the PIN is reset.
 */
@Service("AuthManager.PinAuthenticationService")
public final class PinAuthenticationServiceImpl implements PinAuthenticationService {

    private static final int MAX_ATTEMPTS = 3;

    private final Map<UUID, Integer> wrongEntries = new ConcurrentHashMap<>();
    private final IUserManagerFacade userManager;

    public PinAuthenticationServiceImpl(IUserManagerFacade userManager) {
        this.userManager = userManager;
    }

    @Override
    public void verify(IUser user, String pin) {
        var account = user.localAccount();
        // A user without a local account can never match, so every call from that user counts as
        // wrong.
        if (account != null && account.verifyPinCode(pin)) {
            wrongEntries.remove(user.id());
            return;
        }
        int wrong = wrongEntries.merge(user.id(), 1, Integer::sum);
        if (wrong < MAX_ATTEMPTS) {
            throw new PinInvalidException(MAX_ATTEMPTS - wrong);
        }
        // The count is cleared even when there is no account to reset, so the next entry starts
        // again from one.
        wrongEntries.remove(user.id());
        if (account != null) {
            account.resetPinCode();
            userManager.userManager().updateUser(user);
        }
        throw new PinAttemptsExceededException(MAX_ATTEMPTS);
    }
}
