/*
 * Decides for each request whether to draw the downloaded file, a cached bitmap or the built-in
 * drawable, and applies the choice to the view on the main handler. A key missing from the index,
 * or any call before DLR is ready, goes straight to the fallback, and a cache hit is applied
 * directly. Otherwise the file is decoded on the executor at a sample size fitted to the screen,
 * cached and applied, with the fallback used if decoding fails.
 */
package com.mivaria.operate.impl.dlr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

/**
 * DLR 资源填充器，负责解码图片并设置到 ImageView。
 * 视图设置在主线程执行，磁盘解码异步执行。
 */
class DLRFiller {

    /* 填充图片，资源缺失时回退到内置资源 */
    public static void fillImage(DLRFillOptions options, boolean ready, DLRIndex index, DLRCache cache) {
        if(!ready || index == null || !index.contains(options.key)) {
            AlLog.v("[DLR] fill: %s -> fallback (ready=%b)", options.key, ready);

            AlContext.mainHandler.post(() -> fillFallback(options));

            return;
        }

        Bitmap cached = cache.get(options.key);
        if(cached != null) {
            AlLog.v("[DLR] fill: %s -> cached bitmap", options.key);

            AlContext.mainHandler.post(() -> fillBitmap(options, cached));
            return;
        }

        String path = index.getPath(options.key);

        AlContext.executor().execute(() -> {
            Bitmap bitmap = decodeSampled(path);
            if (bitmap != null) {
                cache.put(options.key, bitmap);

                AlLog.v("[DLR] fill: %s -> bitmap applied", options.key);

                AlContext.mainHandler.post(() -> fillBitmap(options, bitmap));
            } else {
                AlLog.e("[DLR] fill: %s -> decode failed, path=%s", options.key, path);
                AlContext.mainHandler.post(() -> fillFallback(options));
            }
        });
    }

    public static void evictCache(String key, DLRCache cache) {
        // cache stays null until DLR.startInit has run.
        if(cache != null) cache.remove(key);
    }

    /* 设置内置 drawable 兜底 */
    public static void fillFallback(DLRFillOptions options) {
        if(options.view == null) return;

        DLRTrack.trackApply(options.key, DLRTrack.ELEMENT_BUILTIN);

        // With resId 0 the view keeps whatever it already shows, though the builtin apply event is
        // still reported.
        if(options.resId != 0) {
            if(options.background) {
                options.view.setBackgroundResource(options.resId);
            } else {
                options.view.setImageResource(options.resId);
            }
        }
    }

    /* 设置外置 Bitmap */
    public static void fillBitmap(DLRFillOptions options, Bitmap bitmap) {
        if(options.view == null) return;

        DLRTrack.trackApply(options.key, DLRTrack.ELEMENT_EXTERNAL);

        if(options.background) {
            options.view.setBackground(new BitmapDrawable(options.view.getResources(), bitmap));
        } else {
            options.view.setImageBitmap(bitmap);
        }
    }

    /* 根据屏幕分辨率采样解码，降低内存占用 */
    public static Bitmap decodeSampled(String path) {
        DisplayMetrics metrics = AlContext.appContext().getResources().getDisplayMetrics();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // This bounds-only pass reads the image size without allocating pixels; if the file cannot
        // be decoded the sizes stay negative, the sample size stays 1 and the second decode
        // returns null.
        BitmapFactory.decodeFile(path, opts);

        opts.inSampleSize = calculateInSampleSize(opts, metrics.widthPixels, metrics.heightPixels);
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }

    public static int calculateInSampleSize(BitmapFactory.Options opts, int reqWidth, int reqHeight) {
        int height = opts.outHeight;
        int width = opts.outWidth;
        int size = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Doubles while both halved dimensions still reach the request. Example: a 4320x7680
            // image on a 1080x1920 screen halves to 2160x3840; size 2 gives 1080x1920 and passes,
            // size 4 gives 540x960 and stops, so 4 is returned and the image decodes at 1080x1920.
            while ((halfHeight / size) >= reqHeight && (halfWidth / size) >= reqWidth) {
                size *= 2;
            }
        }
        return size;
    }
}
