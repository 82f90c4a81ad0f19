package com.miretra.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory least-recently-used cache by key, using up to an eighth of the app's heap. Bitmaps
 * count by their size in KB, other values as 1 KB each.
 */
public class MemoryCacheManager<T> {

    private final LruCache<String, T> cache;

    public MemoryCacheManager() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, T>(maxKb) {
            @Override
            protected int sizeOf(String key, T value) {
                if (value instanceof Bitmap) {
                    return Math.max(1, ((Bitmap) value).getByteCount() / 1024);
                }
                return 1;
            }
        };
    }

    /**
     * Null keys or values are not kept.
     */
    public void addToCache(String key, T value) {
        if (key != null && value != null) {
            cache.put(key, value);
        }
    }

    /**
     * Null when the key is not cached.
     */
    public T getFromCache(String key) {
        return key == null ? null : cache.get(key);
    }
}
