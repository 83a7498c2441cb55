/*
 * Common mutable state of the legacy responses: status code, headers and cookies. Each is changed
 * through a chaining setter that checks its input and returns the same instance. Subclasses add
 * their body and call these setters from their constructors.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.legacy;

import com.e1c.g5.rt.http.Cookie;
import com.e1c.g5.rt.http.HttpHeaders;
import com.e1c.g5.rt.http.IHttpHeaders;

import java.util.ArrayList;
import java.util.List;

public abstract class HttpResponseBase {

	private final List<Cookie> cookies = new ArrayList<>();
	private final HttpHeaders headers = new HttpHeaders(false);
	/**
	 * Stays 200 until setStatusCode is called; the setter accepts any int with no range check.
	 */
	private int statusCode = 200;

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Returns the backing list itself, so callers also see cookies added later.
	 */
	public Iterable<Cookie> getCookies() {
		return cookies;
	}

	public IHttpHeaders getHeaders() {
		return headers;
	}

	public HttpResponseBase setStatusCode(int statusCode) {
		this.statusCode = statusCode;
		return this;
	}

	public HttpResponseBase setContentType(String contentType) {
		if (contentType == null || contentType.isEmpty()) {
			throw new IllegalArgumentException("contentType must not be null or empty");
		}
		headers.set("Content-Type", contentType);
		return this;
	}

	public HttpResponseBase addCookie(Cookie cookie) {
		if (cookie == null) {
			throw new IllegalArgumentException("cookie must not be null");
		}
		cookies.add(cookie);
		return this;
	}

	public HttpResponseBase addHeader(String name, Object value) {
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("name must not be null or empty");
		}
		if (value == null) {
			throw new IllegalArgumentException("value must not be null");
		}
		headers.add(name, value);
		return this;
	}

}
