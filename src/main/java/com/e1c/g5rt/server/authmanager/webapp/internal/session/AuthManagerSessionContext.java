/*
 * Typed access to one web session's attributes for the auth manager: the current AuthSession under
 * "data", the derived "principal", a logout URI, CAS and ESIA maps, and the step-based auth
 * process data. applyEvent and executeAuthProcess read and rewrite stored state under a lock from
 * the SessionLocker, so concurrent requests on one session take turns. Data must be stored first,
 * through setAuthData or setAuthProcessData, before those two calls can find it.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.session;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.appengine.core.variant.shared.identity.UserId;
import com.e1c.g5rt.appengine.core.variant.shared.identity.UserPrincipal;
import com.e1c.g5rt.server.auth.oidc.OidcAuthRequest2;
import com.e1c.g5rt.server.authmanager.domain.AuthStep;
import com.e1c.g5rt.server.authmanager.domain.AuthStepOutcome;
import com.e1c.g5rt.server.authmanager.domain.AuthStepRunner;
import com.e1c.g5rt.server.authmanager.domain.event.AuthEvent;
import com.e1c.g5rt.server.authmanager.domain.session.AuthSession;
import com.e1c.g5rt.server.authmanager.domain.session.SessionData;
import com.e1c.g5rt.server.authmanager.domain.session.SessionRequest;
import com.e1c.g5rt.server.authmanager.webapp.internal.IMessageList;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.SessionLock;
import com.e1c.g5rt.server.authmanager.webapp.internal.legacy.SessionLocker;
import com.google.common.base.Preconditions;

import java.util.Map;

import org.springframework.web.server.WebSession;

public final class AuthManagerSessionContext {

	private static final String AUTH_PROCESS_DATA_KEY = "new_auth_process_data";

	private final WebSession session;
	private final SessionLocker sessionLocker;

	private AuthManagerSessionContext(WebSession session, SessionLocker sessionLocker) {
		this.session = session;
		this.sessionLocker = sessionLocker;
	}

	/**
	 * Only the session is checked; the locker is used only by applyEvent and executeAuthProcess.
	 */
	static AuthManagerSessionContext create(WebSession session, SessionLocker sessionLocker) {
		Preconditions.checkArgument(session != null, "session must not be null");
		return new AuthManagerSessionContext(session, sessionLocker);
	}

	public boolean hasAuthData() {
		return session.getAttribute("data") != null;
	}

	/**
	 * Writes without locking and without updating the principal attribute; only applyEvent keeps
	 * the two in step.
	 */
	public void setAuthData(AuthSession authData) {
		this.session.getAttributes().put("data", authData);
	}

	/**
	 * Throws SessionDataMissingException, with a localized message, instead of returning null.
	 */
	public AuthSession getAuthData() {

		if (!hasAuthData()) {
			throw new SessionDataMissingException();
		}

		return session.getAttribute("data");
	}

	/**
	 * Reading, applying and storing happen under one lock, so two events on the same session
	 * cannot both apply to the same prior state and lose one update. The principal is refreshed
	 * before the new data is stored.
	 */
	public void applyEvent(AuthEvent event) {
		try (SessionLock lock = sessionLocker.lockSession(this.session)) {
			final AuthSession authData = session.getAttribute("data");
			Preconditions.checkArgument(authData != null, "session must not be null");
			AuthSession nextAuthData = authData.apply(event);
			updatePrincipal(nextAuthData);
			session.getAttributes().put("data", nextAuthData);
		}
	}

	public void setLogoutUri(String uri) {
		session.getAttributes().put("logout_uri", uri);
	}

	public String getLogoutUri() {
		return session.getAttribute("logout_uri");
	}

	public void setCasAuthData(Map<String, ?> casAuthData) {
		session.getAttributes().put("cas_auth_data", casAuthData);
	}

	public void setEsiaAuthData(Map<String, ?> esiaAuthData) {
		session.getAttributes().put("esia_auth_data", esiaAuthData);
	}

	/**
	 * getRequiredAttribute throws IllegalArgumentException when the attribute is absent, unlike
	 * getLogoutUri, which returns null.
	 */
	public Map<String, ?> getCasAuthData() {
		return session.getRequiredAttribute("cas_auth_data");
	}

	public Map<String, ?> getEsiaAuthData() {
		return session.getRequiredAttribute("esia_auth_data");
	}

	/**
	 * Stores a UserPrincipal built from the auth request's user list id, user id, name and display
	 * name when hasPrincipal holds. Otherwise it removes any earlier one, so losing authentication
	 * also drops the principal.
	 */
	private void updatePrincipal(AuthSession authData) {
		if (hasPrincipal(authData)) {
			final OidcAuthRequest2 authRequest = authData.getAuthRequest();
			final UserId userId = new UserId(authRequest.userListId(), authRequest.userId());
			session.getAttributes().put("principal", new UserPrincipal(userId, authRequest.getName(), authRequest.getDisplayName()));
		} else {
			session.getAttributes().remove("principal");
		}
	}

	private boolean hasPrincipal(AuthSession authData) {
		return authData != null && authData.isAuthenticated() && authData.getAuthRequest().userListId() != null && authData.getAuthRequest().userId() != null;
	}



	/**
	 * Replaces any earlier process data with a fresh SessionData built from the request.
	 */
	public void setAuthProcessData(SessionRequest sessionRequest) {
		final SessionData sessionData = SessionData.of(sessionRequest);
		session.getAttributes().put(AUTH_PROCESS_DATA_KEY, sessionData);
	}

	public <ExecutionResult> ExecutionResult executeAuthProcess(AuthStep<SessionData, ExecutionResult> step) {

		// lock the session to serialize requests
		try (SessionLock sessionLock = sessionLocker.lockSession(session)) {

			// runs the step as if it`s stateless.
			// All the state is taken from the given request data
			SessionData authProcessData = getAuthProcessData();
			// If the run throws before an outcome exists, authProcessData still holds the value
			// read above, and the finally block writes that value back. Otherwise it writes the
			// outcome's data, even when the outcome carries an error.
			try {
				final AuthStepOutcome<SessionData, ExecutionResult> outcome = AuthStepRunner.run(step, authProcessData);
				authProcessData = outcome.getData();

				if (outcome.getError() != null) {
					throw outcome.getError();
				} else {
					return outcome.getResult();
				}
			} finally {
				// data must always be persisted to the session after execution
				session.getAttributes().put(AUTH_PROCESS_DATA_KEY, authProcessData);
			}
		}
	}

	public SessionData getAuthProcessData() {
		if (!hasAuthProcessData()) {
			throw new SessionDataMissingException();
		}

		return session.getAttribute(AUTH_PROCESS_DATA_KEY);
	}

	public boolean hasAuthProcessData() {
		return session.getAttribute(AUTH_PROCESS_DATA_KEY) != null;
	}

	public static final class SessionDataMissingException extends RuntimeException {

		/**
		 * Transient, so it is null after deserialization, which is why getLocalizedMessage falls
		 * back to the stored message.
		 */
		private final transient ILocalizedStringSupplier messageSupplier;

		private SessionDataMissingException() {
			this(IMessageList.Messages::session_not_found);
		}

		private SessionDataMissingException(ILocalizedStringSupplier messageSupplier) {
			super(messageSupplier.get());
			this.messageSupplier = messageSupplier;
		}

		@Override
		public String getLocalizedMessage() {
			// Calls the supplier again on each call instead of returning the text captured at
			// construction.
			return messageSupplier == null ? super.getLocalizedMessage() : messageSupplier.get();
		}
	}
}
