/*
 * Spring component that holds the injected SessionLocker and wraps a given web session in a new
 * AuthManagerSessionContext on each createContext call, so every context it creates shares one
 * locker.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.session;

import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.SessionLocker;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.server.WebSession;

@Component("AuthManager.AuthManagerSessionContextFactory")
public final class AuthManagerSessionContextFactory {

	private final SessionLocker sessionLocker;

	@Autowired
	public AuthManagerSessionContextFactory(SessionLocker sessionLocker) {
		this.sessionLocker = sessionLocker;
	}

	public AuthManagerSessionContext createContext(WebSession session) {
		return AuthManagerSessionContext.create(session, sessionLocker);
	}
}
