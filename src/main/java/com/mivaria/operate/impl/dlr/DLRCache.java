/*
 * Keeps decoded bitmaps per resource key behind soft references, so the garbage collector may
 * reclaim them under memory pressure; get treats a cleared reference as a miss and drops its
 * entry, and the caller then decodes the file again.
 */
package com.mivaria.operate.impl.dlr;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存 Bitmap 软引用缓存，内存紧张时自动回收。
 */
class DLRCache {
    public final Map<String, SoftReference<Bitmap>> entries = new ConcurrentHashMap<>();

    public void put(String key, Bitmap bitmap) {
        entries.put(key, new SoftReference<>(bitmap));
    }

    public Bitmap get(String key) {
        SoftReference<Bitmap> ref = entries.get(key);
        if(ref == null) return null;

        Bitmap bitmap = ref.get();
        if(bitmap == null) {
            entries.remove(key);
        }

        return bitmap;
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
