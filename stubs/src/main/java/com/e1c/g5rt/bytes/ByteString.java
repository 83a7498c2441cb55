package com.e1c.g5rt.bytes;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Base64;

/**
 * Stand-in for the platform's byte library: an immutable sequence of bytes.
 */
public final class ByteString implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] bytes;

    private ByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * @param base64 standard or URL-safe Base64 text, padding optional
     * @return the decoded bytes
     * @throws IllegalArgumentException when the text is not Base64
     */
    public static ByteString copyFromBase64String(String base64) {
        String text = base64.trim();
        boolean urlSafe = text.indexOf('-') >= 0 || text.indexOf('_') >= 0;
        return new ByteString((urlSafe ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(text));
    }

    /** @return a copy of the bytes */
    public byte[] toByteArray() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteString that && Arrays.equals(bytes, that.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return "ByteString[" + bytes.length + " bytes]";
    }
}
