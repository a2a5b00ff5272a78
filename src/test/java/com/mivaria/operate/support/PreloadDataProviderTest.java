/*
 * Checks that PreloadDataProvider starts one load per key however often the key is preloaded. A
 * get() made before the load ends is held until it finishes, and a later get() is answered from
 * the finished result without loading again.
 */
package com.mivaria.operate.support;

import static org.junit.Assert.assertEquals;

import com.mivaria.operate.support.data.DataListener;
import com.mivaria.operate.support.data.PreloadData;
import com.mivaria.operate.support.data.PreloadDataProvider;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PreloadDataProviderTest {

    @Test
    public void oneLoadIsHandedToAWaitingAndALateCaller() {
        List<DataListener<Object>> loads = new ArrayList<>();
        PreloadData data = new PreloadData() {
            @Override
            public void load(DataListener<Object> dataListener) {
                loads.add(dataListener);
            }
        };
        List<String> got = new ArrayList<>();
        // A key of this test's own, since the provider is used through static calls and may hold
        // entries from other tests.
        String key = "support-test-preload";

        PreloadDataProvider.preload(key, data);
        PreloadDataProvider.preload(key, data);
        PreloadDataProvider.get(key, String.class, (code, msg, s) -> got.add(code + ":" + s));
        assertEquals(1, loads.size());
        assertEquals(0, got.size());

        // Finishing the one captured load with code 0 and "loaded" is what releases the waiting
        // get(), giving "0:loaded".
        loads.get(0).onFinished(0, "", "loaded");
        PreloadDataProvider.get(key, String.class, (code, msg, s) -> got.add(code + ":" + s));

        assertEquals(1, loads.size());
        assertEquals(List.of("0:loaded", "0:loaded"), got);
    }
}
