/*
 * Stand-in for an internal (obfuscated) class of the ByteDance ad-conversion SDK (outside code):
 * one OAID lookup, with its started flag (e), its future (f) and a result known at once (g).
 */
package com.bytedance.ads.convert.flat.k;

import android.content.Context;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class b {

    public final AtomicBoolean e = new AtomicBoolean(false);
    public volatile Future<d> f;
    public volatile d g;
    public final a params;

    public b(a params) {
        this.params = params;
    }

    /** What the lookup is made with. */
    public static class a {

        public final Context context;

        public a(Context context) {
            this.context = context;
        }
    }
}
