/*
 * Stand-in for an internal (obfuscated) class of the ByteDance ad-conversion SDK (outside code):
 * its shared worker threads.
 */
package com.bytedance.ads.convert.flat.o.a;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class b {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static ExecutorService b() {
        return EXECUTOR;
    }
}
