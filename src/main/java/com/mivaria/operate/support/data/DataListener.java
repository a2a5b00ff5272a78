package com.mivaria.operate.support.data;

/**
 * Receives loaded data with its code (0 for success) and message.
 */
public interface DataListener<T> {

    void onFinished(int code, String msg, T data);
}
