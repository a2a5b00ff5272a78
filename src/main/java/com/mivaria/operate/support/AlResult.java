/*
 * An immutable outcome handed to AlListener.onFinished. Every constructor chains to the
 * four-argument one, which turns a null message into an empty string. The copy constructor keeps a
 * result's code, flag and message while attaching new data.
 */
package com.mivaria.operate.support;

/**
 * Result of an SDK call: a code (0 for success), a success flag, a message and optional data.
 */
public class AlResult<T> {

    /**
     * Code of a request that got no answer from the server.
     */
    public static final int CODE_NETWORK_ERROR = -1;

    /**
     * Shared raw-typed instances whose data is null, so they fit any type parameter through an
     * unchecked cast.
     */
    @SuppressWarnings("rawtypes")
    public static final AlResult OK = new AlResult<>(0, true, "");
    @SuppressWarnings("rawtypes")
    public static final AlResult BAD = new AlResult<>(3, false, "");

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;

    public AlResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    public AlResult(int code, boolean success, int messageResId) {
        // Res.getString needs AlContext to be initialised.
        this(code, success, Res.getString(messageResId));
    }

    /**
     * For example, new AlResult<>(AlResult.BAD, list) gives code 3, success false, message "" and
     * data list.
     */
    public AlResult(AlResult<?> result, T data) {
        this(result.code, result.success, result.message, data);
    }

    public AlResult(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message == null ? "" : message;
        this.data = data;
    }

    public int code() {
        return code;
    }

    public boolean success() {
        return success;
    }

    public String message() {
        return message;
    }

    public T data() {
        return data;
    }

    public boolean isNetworkError() {
        return code == CODE_NETWORK_ERROR;
    }

    @Override
    public String toString() {
        return "AlResult{code=" + code + ", success=" + success + ", message='" + message + "', data=" + data + '}';
    }
}
