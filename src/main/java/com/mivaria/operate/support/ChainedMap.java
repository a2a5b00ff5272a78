package com.mivaria.operate.support;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * A HashMap whose puts chain, and that turns into JSON.
 */
public class ChainedMap<K, V> extends HashMap<K, V> {

    public ChainedMap<K, V> chain(K key, V value) {
        put(key, value);
        return this;
    }

    public JSONObject jsonfy() {
        return new JSONObject(this);
    }
}
