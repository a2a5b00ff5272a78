package com.mivaria.operate.support;

/**
 * Receives the result of an asynchronous call.
 */
public interface AlListener<T> {

    void onFinished(AlResult<T> result);
}
