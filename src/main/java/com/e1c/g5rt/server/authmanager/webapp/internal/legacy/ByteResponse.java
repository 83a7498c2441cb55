/*
 * Response that carries a binary body together with its content type, which the two-argument
 * constructor records as a Content-Type header in the headers inherited from HttpResponseBase.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.legacy;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.bytes.ByteString;

public final class ByteResponse extends HttpResponseBase {

	private final ByteString content;

	/**
	 * Leaves content null and adds no header, which is why getContent is nullable.
	 */
	public ByteResponse() {
		this.content = null;
	}

	public ByteResponse(String contentType, ByteString content) {
		if (contentType == null || contentType.isEmpty()) {
			throw new IllegalArgumentException("contentType must not be null or empty");
		}
		if (content == null) {
			throw new IllegalArgumentException("content must not be null");
		}
		addHeader("Content-Type", contentType);
		this.content = content;
	}

	@Nullable
	public ByteString getContent() {
		return content;
	}

}
