package com.mivaria.operate.support.xbus;

import com.mivaria.operate.support.AlContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An in-process event bus. Events are delivered on the main thread to the receivers waiting for
 * their tag; a receiver registered with registerSnap gets one event and is then dropped.
 */
public class XBus {

    private static final XBus INSTANCE = new XBus();

    private final Map<String, List<Receiver>> snaps = new HashMap<>();

    public static XBus singleton() {
        return INSTANCE;
    }

    /**
     * Waits for the next event posted under the tag.
     */
    public synchronized void registerSnap(String tag, Receiver receiver) {
        List<Receiver> receivers = snaps.get(tag);
        if (receivers == null) {
            snaps.put(tag, receivers = new ArrayList<>());
        }
        receivers.add(receiver);
    }

    public void post(Event event) {
        AlContext.mainHandler.post(() -> {
            List<Receiver> receivers;
            synchronized (this) {
                receivers = snaps.remove(event.tag());
            }
            if (receivers != null) {
                for (Receiver receiver : receivers) {
                    receiver.onReceive(event);
                }
            }
        });
    }

    /**
     * Something posted on the bus under a tag.
     */
    public interface Event {

        String tag();
    }

    public interface Receiver {

        void onReceive(Event event);
    }
}
