/*
 * Serializes work on one web session within this process. The loading cache creates one
 * ReentrantLock per session id on first request, and a guard holds that lock until it is closed.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.legacy;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.stereotype.Component;
import org.springframework.web.server.WebSession;

@Component("AuthManager.InProcessSessionLocker")
public final class InProcessSessionLocker implements SessionLocker {

	/**
	 * Entries expire two days after they are loaded; a later request for the same id then gets a
	 * fresh lock.
	 */
	private final LoadingCache<String, ReentrantLock> sessionLocks = CacheBuilder.newBuilder()
			.expireAfterWrite(2, TimeUnit.DAYS)
			.build(new CacheLoader<String, ReentrantLock>() {
				@Override
				public ReentrantLock load(String sessionId) {
					return new ReentrantLock();
				}
			});

	@Override
	public SessionLock lockSession(WebSession session) {
		ReentrantLock reentrantLock = sessionLocks.getUnchecked(session.getId());
		return new LockGuard(reentrantLock);
	}

	/**
	 * Acquires the lock in its constructor, blocking until it is free, and releases it in close;
	 * close must run on the acquiring thread, since ReentrantLock rejects unlock from a non-owner.
	 */
	private static final class LockGuard implements SessionLock {

		private final ReentrantLock lock;

		private LockGuard(ReentrantLock lock) {
			this.lock = lock;
			this.lock.lock();
		}

		@Override
		public void close() {
			this.lock.unlock();
		}

	}

}
