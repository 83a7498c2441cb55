/*
 * Redirect response that keeps the target location as given, plus a flag telling whether it is
 * already encoded; nothing here encodes or checks it.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.legacy;

public final class RedirectResponse extends HttpResponseBase {

	private final String location;
	private final boolean encoded;

	/**
	 * Treats the location as already encoded.
	 */
	public RedirectResponse(String location) {
		this(location, true);
	}

	public RedirectResponse(String encodedLocation, boolean encoded) {
		if (encodedLocation == null || encodedLocation.isEmpty()) {
			throw new IllegalArgumentException("encodedLocation must not be null or empty");
		}

		this.location = encodedLocation;
		this.encoded = encoded;
	}

	public String getLocation() {
		return location;
	}

	public boolean isEncoded() {
		return encoded;
	}
}
