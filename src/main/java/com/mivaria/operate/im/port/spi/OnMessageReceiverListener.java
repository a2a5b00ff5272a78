package com.mivaria.operate.im.port.spi;

import com.mivaria.operate.im.port.api.PushResult;

import java.util.List;

/**
 * Gets the messages the IM service pushes, on the main thread.
 */
public interface OnMessageReceiverListener {

    void onMessageReceived(List<PushResult> pushResults);
}
