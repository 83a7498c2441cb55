/*
 * Hands out a held lock for a given web session.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.legacy;

import org.springframework.web.server.WebSession;

public interface SessionLocker {

	SessionLock lockSession(WebSession session);

}
