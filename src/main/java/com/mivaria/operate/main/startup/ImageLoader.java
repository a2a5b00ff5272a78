/*
 * Fetches images over the network and either decodes them into an in-memory bitmap cache keyed by
 * URL or writes the raw bytes to a file, then reports the outcome to an AlListener. Decoded
 * bitmaps whose pixel data exceeds MAX_BITMAP_BYTES are scaled down before caching. A success is
 * posted to the main looper after a delay: 2 s per index step for cached bitmaps, a fixed 500 ms
 * for files. Failures are reported at once from the same callback. getCachedBitmap reads back what
 * cacheImage stored.
 */
package com.mivaria.operate.main.startup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

class ImageLoader {

  /**
   * Limit on decoded pixel bytes (row bytes times height); above it cacheImage shrinks the bitmap.
   * 4 * 1024 * 1024 is 4,194,304 bytes.
   */
  public static final int MAX_BITMAP_BYTES = 4 * 1024 * 1024;

  /**
   * Filled by cacheImage with the image URL as key and read by getCachedBitmap with the same key.
   */
  public final NetworkImageLoader.MemoryCache memoryCache = new NetworkImageLoader.MemoryCache();

  public ImageLoader() {}

  /**
   * index scales the success delay: index 1 waits 2 s, index 3 waits 6 s, index 0 reports at once.
   * A missing response body or an undecodable image gives BAD with no delay.
   */
  public void cacheImage(String imageUrl, int index, final AlListener<Void> listener) {
    Request.get().api(imageUrl).execute(result -> {
      if (result.data() != null) {
        byte[] bytes = result.data().data();
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap != null) {
          // Pixel memory estimate. For example, a 1000x1000 ARGB_8888 image has 4000 row bytes, so
          // 4,000,000 bytes, which is under the limit and is not scaled.
          int bitmapSize = bitmap.getRowBytes() * bitmap.getHeight();
          if (bitmapSize > MAX_BITMAP_BYTES) {
            DecimalFormat df = new DecimalFormat("##0.000", DecimalFormatSymbols.getInstance(Locale.ROOT));
            // The byte ratio is rounded to three decimals, with a decimal point whatever the
            // device's locale, and applied to both width and height. For example, 8,388,608 bytes
            // gives 0.500.
            float scale = Float.parseFloat(df.format(MAX_BITMAP_BYTES * 1f / bitmapSize));
            Matrix matrix = new Matrix();
            // Both axes use the byte ratio, so the area shrinks by its square and the result lands
            // well under the limit. For example, 0.5 per axis quarters the bytes.
            matrix.setScale(scale, scale);
            // The final true turns on filtering, which smooths the downscaled result.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
          }
          memoryCache.putBitmap(imageUrl, bitmap);
          new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
              if (listener != null) {
                listener.onFinished(AlResult.OK);
              }
            }
          }, 2000L * index);
        } else {
          if (listener != null) {
            listener.onFinished(AlResult.BAD);
          }
        }
      } else {
        if (listener != null) {
          listener.onFinished(AlResult.BAD);
        }
      }
    });
  }

  public Bitmap getCachedBitmap(String imageUrl) {
    return memoryCache.get(imageUrl);
  }

  /**
   * Writes the response bytes unchanged through saveBytesToFile, so a GIF keeps its encoding. A
   * missing response body gives BAD.
   */
  public void downloadImageToFile(final String filePath, final String imageUrl, final int index,
      final AlListener<Void> listener) {
    Request.get().api(imageUrl).execute(result -> {
      if (result.data() != null) {
        saveBytesToFile(filePath, result.data().data(), index, listener);
      } else {
        if (listener != null) {
          listener.onFinished(AlResult.BAD);
        }
      }
    });
  }

  /**
   * Writes only when SdkFileIO.touchIfNeed returns true, and otherwise reports BAD without
   * writing. The stream is closed by try-with-resources before OK is posted to the main looper 500
   * ms later. Any exception while opening or writing is printed and reported as BAD right away.
   */
  public final void saveBytesToFile(String filePath, byte[] bytes, int index, AlListener<Void> listener) {
    File outputFile = new File(filePath);
    boolean fileCreated = SdkFileIO.touchIfNeed(outputFile);
    if (fileCreated) {
      try {
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
          fos.write(bytes, 0, bytes.length);
          fos.flush();
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
          if (listener != null) {
            listener.onFinished(AlResult.OK);
          }
        }, 500);

      } catch (Exception e) {
        e.printStackTrace();
        if (listener != null) {
          listener.onFinished(AlResult.BAD);
        }
      }
    } else {
      if (listener != null) {
        listener.onFinished(AlResult.BAD);
      }
    }
  }
}
