package com.mivaria.operate.main;

import com.mivaria.operate.support.xbus.XBus;

/**
 * An SDK event on XBus, told apart by its type: 1 a reported event id (when the event toast is
 * switched on), 3 the activity popup page closed.
 */
public class PublicEvent implements XBus.Event {

    private final int type;
    public Object data;

    private PublicEvent(int type) {
        this.type = type;
    }

    public static PublicEvent obtain(int type) {
        return new PublicEvent(type);
    }

    /**
     * The bus tag of events of the type.
     */
    public static String tag(int type) {
        return "public_event_" + type;
    }

    public PublicEvent data(Object data) {
        this.data = data;
        return this;
    }

    @Override
    public String tag() {
        return tag(type);
    }
}
