/*
 * Stand-in for an internal (obfuscated) class of the ByteDance ad-conversion SDK (outside code):
 * the task that reads the device's OAID for a b. The device's OAID service is stood in for by
 * deviceOaId.
 */
package com.bytedance.ads.convert.flat.k;

import java.util.concurrent.Callable;

public class a implements Callable<d> {

    /** What the device's OAID service answers; null when it has none. */
    public static volatile String deviceOaId;

    public a(b task) {
    }

    @Override
    public d call() {
        d result = new d();
        result.a = deviceOaId;
        return result;
    }
}
