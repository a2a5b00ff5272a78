/*
 * Holds an HTTP status and the fully read body bytes, and string() decodes them as UTF-8.
 */
package com.mivaria.operate.support.network;

/**
 * A raw reply: its HTTP status and body bytes.
 */
public class Response {

    private final int status;
    private final byte[] data;

    public Response(int status, byte[] data) {
        this.status = status;
        this.data = data;
    }

    public int status() {
        return status;
    }

    /**
     * Returns the held array itself, not a copy.
     */
    public byte[] data() {
        return data;
    }

    public String string() {
        return new String(data, java.nio.charset.StandardCharsets.UTF_8);
    }
}
