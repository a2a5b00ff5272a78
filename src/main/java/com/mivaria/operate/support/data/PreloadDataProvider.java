/*
 * Keeps one load per key in a static map. Preload creates the entry and starts the load, and the
 * load's callback records the result and notifies the listeners that were waiting. Get either
 * queues behind a running load or answers at once from a stored result. Every read and write of
 * the map and its entries happens under a lock on the map. Listeners are always called outside
 * that lock.
 */
package com.mivaria.operate.support.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads data once per key ahead of need. get hands a finished load to the caller at once, and
 * makes a caller wait while the load runs. A failed load is handed out once and then forgotten, so
 * the next preload loads again.
 */
public class PreloadDataProvider {

    /**
     * Code handed to get when no entry exists for the key.
     */
    public static final int CODE_NOT_LOADED = 3;

    private static final Map<String, Entry> ENTRIES = new HashMap<>();

    private static class Entry {
        boolean finished;
        int code;
        String msg;
        Object data;
        final List<DataListener<Object>> waiting = new ArrayList<>();
    }

    public static void preload(String key, PreloadData data) {
        final Entry entry;
        synchronized (ENTRIES) {
            // A second preload for a key is ignored while its load runs or after it succeeded.
            if (ENTRIES.containsKey(key)) {
                return;
            }
            entry = new Entry();
            ENTRIES.put(key, entry);
        }
        // The load runs outside the lock, so callers of get are not blocked while it works.
        data.load((code, msg, result) -> {
            List<DataListener<Object>> waiting;
            synchronized (ENTRIES) {
                entry.finished = true;
                entry.code = code;
                entry.msg = msg;
                entry.data = result;
                // Waiters are copied and cleared so they can be called after the lock is released.
                waiting = new ArrayList<>(entry.waiting);
                entry.waiting.clear();
                // A failed result with no waiters is kept, so the next get still sees it once and
                // then removes it.
                if (code != 0 && !waiting.isEmpty()) {
                    ENTRIES.remove(key);
                }
            }
            for (DataListener<Object> listener : waiting) {
                listener.onFinished(code, msg, result);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static <T> void get(String key, Class<T> type, DataListener<T> listener) {
        // Data that is not an instance of type, null included, reaches the listener as null.
        DataListener<Object> forward = (code, msg, data) ->
                listener.onFinished(code, msg, type.isInstance(data) ? (T) data : null);
        Entry entry;
        synchronized (ENTRIES) {
            entry = ENTRIES.get(key);
            // A load that is still running takes the listener, and the preload callback answers it
            // later.
            if (entry != null && !entry.finished) {
                entry.waiting.add(forward);
                return;
            }
            if (entry != null && entry.code != 0) {
                ENTRIES.remove(key);
            }
        }
        if (entry == null) {
            forward.onFinished(CODE_NOT_LOADED, "not preloaded: " + key, null);
        } else {
            forward.onFinished(entry.code, entry.msg, entry.data);
        }
    }
}
