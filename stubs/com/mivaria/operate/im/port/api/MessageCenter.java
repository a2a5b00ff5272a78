/*
 * Stand-in for the IM service's message center (real-time messages for the in-SDK chat), which
 * can't be had here: it keeps the SDK's listeners and hands them, on the main thread, the pushes
 * it is given through deliver().
 */
package com.mivaria.operate.im.port.api;

import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.support.AlContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageCenter {

    private static final MessageCenter INSTANCE = new MessageCenter();

    public final List<OnMessageReceiverListener> listeners = new CopyOnWriteArrayList<>();

    public static MessageCenter getInstance() {
        return INSTANCE;
    }

    public void addMessageListener(OnMessageReceiverListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(OnMessageReceiverListener listener) {
        listeners.remove(listener);
    }

    /** A push from the service: every listener gets it. */
    public void deliver(List<PushResult> pushResults) {
        AlContext.mainHandler.post(() -> {
            for (OnMessageReceiverListener listener : listeners) {
                listener.onMessageReceived(pushResults);
            }
        });
    }
}
