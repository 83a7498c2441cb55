/*
 * Held lock on a session; close releases it and declares no IOException.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.legacy;

import java.io.Closeable;

public interface SessionLock extends Closeable {

	@Override
	public void close();

}
