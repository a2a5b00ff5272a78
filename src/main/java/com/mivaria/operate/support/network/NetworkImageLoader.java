/*
 * Sets a view's address and then tries the shared cache. On a miss it shows the default image and
 * fetches the address through Request, retrying only on network errors. It then decodes the bytes
 * on AlContext.executor() and returns to the main handler to cache the bitmap and show it. The
 * view's stored address acts as a ticket: a reply shows only if it still matches the address last
 * given to that view.
 */
package com.mivaria.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.mivaria.operate.support.AlContext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Loads one image into a NetworkImageView: the default image while it loads, the fetched one
 * (decoded off the main thread, optionally transformed) or the error image when it fails. Decoded
 * images are kept in a shared memory cache by address.
 */
public class NetworkImageLoader {

    /**
     * Static, so a bitmap one loader fetched is reused by every other loader.
     */
    private static final MemoryCache CACHE = new MemoryCache();

    /**
     * A value of 2 allows up to three attempts in all.
     */
    private final int retries;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String url;
    private int defaultImageResId;
    private int errorImageResId;
    private Transformer transformer;

    private NetworkImageLoader(int retries) {
        this.retries = retries;
    }

    /**
     * @param retries how many times a fetch that got no answer is tried again
     */
    public static NetworkImageLoader newInstance(int retries) {
        return new NetworkImageLoader(retries);
    }

    public NetworkImageLoader url(String url) {
        this.url = url;
        return this;
    }

    public NetworkImageLoader extraHeaders(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public NetworkImageLoader defaultImageResId(int resId) {
        this.defaultImageResId = resId;
        return this;
    }

    public NetworkImageLoader errorImageResId(int resId) {
        this.errorImageResId = resId;
        return this;
    }

    public NetworkImageLoader transformer(Transformer transformer) {
        this.transformer = transformer;
        return this;
    }

    public void into(NetworkImageView view) {
        // Set before anything else, so replies still pending for an earlier address see the
        // mismatch and drop out.
        view.url = url;
        // LruCache rejects a null key, so a null address skips the lookup.
        Bitmap cached = url == null ? null : CACHE.get(url);
        if (cached != null) {
            show(view, cached);
            return;
        }
        // Zero means no image was set, and the view keeps whatever it showed.
        if (defaultImageResId != 0) {
            view.setImageResource(defaultImageResId);
        }
        fetch(view, retries);
    }

    private void fetch(NetworkImageView view, int retriesLeft) {
        Request request = Request.get().api(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        request.execute(result -> {
            // Only calls that got no reply are retried. An HTTP error status goes straight to the
            // error image.
            if (result.isNetworkError() && retriesLeft > 0) {
                fetch(view, retriesLeft - 1);
                return;
            }
            // Request delivers on the main thread, so decoding moves to the executor to keep it
            // off that thread.
            AlContext.executor().execute(() -> {
                byte[] bytes = result.data() == null ? null : result.data().data();
                // A failed status carries no data, and bytes that are not an image decode to null.
                // Both lead to the error image.
                Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                AlContext.mainHandler.post(() -> {
                    if (bitmap != null) {
                        // Cached even when the view has moved on, so a later into for this address
                        // is a cache hit.
                        CACHE.putBitmap(url, bitmap);
                    }
                    // The view has been given another address meanwhile.
                    if (!Objects.equals(url, view.url)) {
                        return;
                    }
                    if (bitmap != null) {
                        show(view, bitmap);
                    } else if (errorImageResId != 0) {
                        view.setImageResource(errorImageResId);
                    }
                });
            });
        });
    }

    private void show(NetworkImageView view, Bitmap bitmap) {
        // The transformer runs on every show, cache hits included, so the cache always holds
        // untransformed bitmaps.
        BitmapDrawable source = new BitmapDrawable(view.getResources(), bitmap);
        view.setImageDrawable(transformer == null ? source : transformer.transform(source));
    }

    /**
     * Turns the loaded image into the drawable shown.
     */
    public interface Transformer {

        Drawable transform(BitmapDrawable source);
    }

    /**
     * Bitmaps by address, up to an eighth of the heap.
     */
    public static class MemoryCache extends LruCache<String, Bitmap> {

        public MemoryCache() {
            // The limit is in bytes, matching sizeOf. A 256 MB heap gives a 32 MB cache.
            super((int) (Runtime.getRuntime().maxMemory() / 8));
        }

        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }

        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            // Weighs each entry by its pixel bytes, so eviction tracks memory instead of the count
            // of images.
            return bitmap.getByteCount();
        }
    }
}
