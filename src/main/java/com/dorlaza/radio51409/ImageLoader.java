/*
 * DisplayImage records the URL each view should show, serves a cached bitmap at once or shows the
 * placeholder, then downloads on a new thread. The decoded bitmap is cached and posted to the main
 * looper, where it is applied only if the view still wants that URL. Each uncached call starts its
 * own thread, so two quick calls for one URL download it twice.
 */
package com.dorlaza.radio51409;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows images from URLs in image views, loading them off the main thread and caching them.
 */
public class ImageLoader {
    private final MemoryCache memoryCache = new MemoryCache();
    // The URL each view should show now; list rows are recycled while their images load.
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Views are only touched on the main thread, so results are posted here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholderResId) {
        // Recorded before the cache check, so a download still running for the view's old URL sees
        // the mismatch.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(placeholderResId);
        // An empty URL keeps the placeholder and starts no thread.
        if (url.isEmpty()) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    InputStream input = new URL(url).openStream();
                    final Bitmap loaded = BitmapFactory.decodeStream(input);
                    input.close();
                    // decodeStream gives null for data it cannot decode; the placeholder then
                    // stays and nothing is cached.
                    if (loaded == null) {
                        return;
                    }
                    memoryCache.put(url, loaded);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If a row asked for A and was then recycled for B, A's result
                            // arrives, the map says B, and the row is left alone, though A stays
                            // cached.
                            if (url.equals(imageViews.get(imageView))) {
                                imageView.setImageBitmap(loaded);
                            }
                        }
                    });
                } catch (IOException e) {
                    // A failed download leaves the placeholder and caches nothing.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
